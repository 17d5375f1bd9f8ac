/*
 * Draws the shape chosen by type with stroked lines on a scaled grid, with progress from 0 to 1
 * blending the stroke color and moving parts of the shape. animateTo drives progress through a
 * ValueAnimator whose IconAnimListener writes each frame back and invalidates, or jumps straight
 * to the end when Home disables animations. TabBar creates types 0 to 2, one per tab, and types
 * outside 0 to 13 draw nothing.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import space.brirenor.Home;

// 14 векторных иконок в сетке 24x24, рисуются прямо на Canvas.

public final class TabIconView extends View {
        public final Home home;
        public final int type;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public float progress;
        /**
         * Kept so that the next animateTo can cancel a running animation before starting another.
         */
        public ValueAnimator animator;

        public TabIconView(Home home, int type) {
            super(home);

            this.type = type;
            this.home = home;

            this.paint.setStrokeCap(Paint.Cap.ROUND);
            this.paint.setStrokeJoin(Paint.Join.ROUND);
            // Stroke width is in grid units, so after the canvas scale it grows with the view: 1.7
            // becomes about 4.9 px in a 69 px view.
            this.paint.setStrokeWidth(1.7f);
            this.paint.setStyle(Paint.Style.STROKE);
        }

        // Переводит иконку в выбранное или обычное состояние, с анимацией если она включена.
        public final void animateTo(boolean selected) {
            if (this.animator != null) {
                this.animator.cancel();
            }

            float target = selected ? 1f : 0f;
            if (this.progress == target) {
                return;
            }

            if (!this.home.useAnimations()) {
                this.progress = target;
                invalidate();
            } else {
                // Starting from the current progress lets a reversal mid-animation continue from
                // where the icon is.
                this.animator = ValueAnimator.ofFloat(this.progress, target);
                this.animator.setDuration(selected ? 220L : 160L);
                this.animator.setInterpolator(Interpolators.accelerateDecelerate);
                this.animator.addUpdateListener(new IconAnimListener(this));
                this.animator.start();
            }
        }

        @Override
        public final void onDraw(Canvas canvas) {
            canvas.scale(getWidth() / 24f, getHeight() / 24f);
            // Blends between the same unselected and selected colors that TabBar uses for labels.
            paint.setColor((Integer) Interpolators.argbEvaluator.evaluate(this.progress, -5719085, -10430977));
            if (type == 0) {
                canvas.drawCircle(12f, 12f, 9f, paint);
                // The inner circle's radius grows from 2 to 4 while an arc starting at -100
                // degrees sweeps up to 95 degrees.
                canvas.drawCircle(12f, 12f, 2f + (2f * this.progress), paint);
                canvas.drawArc(6f, 6f, 18f, 18f, -100f, 95f * this.progress, false, paint);
            } else if (type == 1) {
                for (int i = 0; i < 4; i++) {
                    // i % 2 picks the column and i / 2 the row; the spacing shrinks from 10.5 to
                    // 9.7 as progress reaches 1.
                    float left = 3f + (i % 2) * (10.5f - (0.8f * this.progress));
                    float top = 3f + (i / 2) * (10.5f - (0.8f * this.progress));
                    // i % 3 == 0 holds for squares 0 and 3, the diagonal pair, which grow to 8.2
                    // while the other two shrink to 6.0.
                    float size = 6.9f + (this.progress * (i % 3 == 0 ? 1.3f : -0.9f));
                    canvas.drawRoundRect(left, top, left + size, top + size, 2f, 2f, paint);
                }
            } else if (type == 2) {
                for (int i = 0; i < 2; i++) {
                    float shift = 7f * this.progress;
                    // The top knob moves from x 8 to 15 and the bottom knob from 16 to 9; each
                    // line stops 2.6 from the knob centre, the circle's radius, so no line crosses
                    // it.
                    float x = i == 0 ? 8f + shift : 16f - shift;
                    float y = 7 + (i * 10);
                    canvas.drawLine(3f, y, x - 2.6f, y, paint);
                    canvas.drawLine(x + 2.6f, y, 21f, y, paint);
                    canvas.drawCircle(x, y, 2.6f, paint);
                }
            } else if (type == 3) {
                canvas.drawLine(9f + (2f * this.progress), 6f, 15f + (2f * this.progress), 12f, paint);
                canvas.drawLine(15f + (2f * this.progress), 12f, 9f + (2f * this.progress), 18f, paint);
            } else if (type == 4) {
                // The shaft lengthens and both head strokes move right by up to 2 units.
                canvas.drawLine(5f, 12f, 18f + (2f * this.progress), 12f, paint);
                canvas.drawLine(13f + (2f * this.progress), 6f, 19f + (2f * this.progress), 12f, paint);
                canvas.drawLine(13f + (2f * this.progress), 18f, 19f + (2f * this.progress), 12f, paint);
            } else if (type == 5) {
                canvas.drawCircle(12f, 12f, 9f, paint);
                canvas.drawOval(8f - (2f * this.progress), 3f, 16f + (2f * this.progress), 21f, paint);
                canvas.drawLine(3f, 12f, 21f, 12f, paint);
            } else if (type == 6) {
                canvas.drawRoundRect(3f, 8f, 21f, 21f, 3f, 3f, paint);
                canvas.drawArc(7f, 2f, 17f, 14f, 180f, 180f, false, paint);
                canvas.drawLine(12f, 13f, 12f, 15f + (2f * this.progress), paint);
            } else if (type == 7) {
                canvas.drawCircle(12f, 12f, 9f, paint);
                canvas.drawLine(8f, 12f, 11f, 15f, paint);
                // Only the long stroke's end moves, from (15,10) to (17,8).
                canvas.drawLine(11f, 15f, 15f + (2f * this.progress), 10f - (2f * this.progress), paint);
            } else if (type == 8) {
                canvas.drawCircle(12f, 7f, 3.8f, paint);
                // The lower arc widens by 1 on each side and its top rises by 1.
                canvas.drawArc(4f - this.progress, 14f - this.progress, 20f + this.progress, 25f, 180f, 180f, false, paint);
            } else if (type == 9) {
                canvas.drawArc(6f, 5f, 18f, 16f, 180f, 180f, false, paint);
                canvas.drawLine(6f, 10f, 5f, 17f, paint);
                canvas.drawLine(18f, 10f, 19f, 17f, paint);
                canvas.drawLine(5f, 17f, 19f, 17f, paint);
                canvas.drawArc(10f, 18f, 14f, 21f, 0f, 180f, false, paint);
                // The two side arcs grow outward as mirror images from 192 and -12 degrees,
                // reaching 42 degrees each.
                canvas.drawArc(2f, 2f, 22f, 22f, 192f, 42f * this.progress, false, paint);
                canvas.drawArc(2f, 2f, 22f, 22f, -12f, -42f * this.progress, false, paint);
            } else if (type == 10) {
                canvas.drawRoundRect(2f, 6f, 20f, 18f, 3f, 3f, paint);
                canvas.drawLine(22f, 11f, 22f, 13f, paint);
                for (int i = 0; i < 3; i++) {
                    float x = 6f + (i * 5);
                    // Bar i starts at 12 - i, so its top rises from 12, 11 or 10 to 2 units
                    // higher.
                    canvas.drawLine(x, 14f, x, 12 - i - (2f * progress), paint);
                }
            } else if (type == 11) {
                // The arc sweeps 245 degrees from 15 degrees and extends to 310 when selected.
                canvas.drawArc(3f, 3f, 21f, 21f, 15f, 245f + (this.progress * 65f), false, paint);
                canvas.drawLine(12f, 7f, 12f, this.progress * 2f + 15f, paint);
                canvas.drawLine(9f, 12f + (2f * this.progress), 12f, 15f + (2f * this.progress), paint);
                canvas.drawLine(15f, 12f + (2f * this.progress), 12f, 15f + (2f * this.progress), paint);
            } else if (type == 12) {
                canvas.drawCircle(12f, 12f, 9f, paint);
                canvas.drawLine(12f, 8f - this.progress, 12f, 8.2f - this.progress, paint);
                canvas.drawLine(12f, 12f - this.progress, 12f, 16f, paint);
            } else if (type == 13) {
                canvas.drawRoundRect(3f, 5f, 21f, 20f, 3f, 3f, paint);
                canvas.drawLine(8f, 12f, 16f, 12f, paint);
                // The vertical stroke extends by 1 unit at each end.
                canvas.drawLine(12f, 8f - this.progress, 12f, 16f + this.progress, paint);
            }
        }
    }
