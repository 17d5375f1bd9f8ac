/*
 * Paints a fixed illustration centred in the view: a tilted elliptical ring around a gradient
 * sphere, with two glowing dots. The scene uses a 152-unit square scaled to the shorter side. The
 * full ring is drawn before the sphere and its lower half again afterwards, so the sphere hides
 * the ring's back while the front crosses over it. detailed adds a glow, stars and extra rings,
 * and uses thinner strokes and smaller dots.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

import java.util.Random;

import space.brirenor.Home;

public final class BackgroundView extends View {
        /**
         * One Paint is shared by all the helpers, so each helper resets style, shader and color
         * before drawing.
         */
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final boolean detailed;

        public BackgroundView(Home home, boolean detailed) {
            super(home);
            this.detailed = detailed;
        }

        public final void drawDot(Canvas canvas, float cx, float cy, float radius, int color) {
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(null);
            paint.setColor(color);
            canvas.drawCircle(cx, cy, radius, paint);
        }

        public final void drawGlow(Canvas canvas, float cx, float cy, float radius, int color) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(-1);
            // Paint color -1 gives full alpha, which Android applies on top of the shader's
            // colors.
            paint.setShader(new RadialGradient(cx, cy, radius, color, 6346239, Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, cy, radius, paint);
        }

    public final void setStrokeStyle(float strokeWidth, int color) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(color);
            paint.setShader(null);
        }

        @Override
        public final void onDraw(Canvas canvas) {
            // For a 304 x 500 view the scale is 2, so the 152-unit scene spans the full 304 px
            // width.
            float scale = Math.min(getWidth(), getHeight()) / 152.0f;
            canvas.translate(getWidth() * 0.5f, getHeight() * 0.5f);
            canvas.scale(scale, scale);
            if (detailed) {
                drawGlow(canvas, 2.0f, -4.0f, 88.0f, -2008768769);
                // The fixed seed gives the same 69 stars on every frame: x within ±75, y within
                // ±72, radius 0.17 to 0.97.
                Random rng = new Random(462L);
                for (int i = 0; i < 69; i++) {
                    drawDot(canvas, (rng.nextFloat() * 150.0f) - 75.0f, (rng.nextFloat() * 144.0f) - 72.0f, (rng.nextFloat() * 0.8f) + 0.17f, 1807543039);
                }
            }
            // Everything drawn after this is tilted; the stars drawn above are not.
            canvas.rotate(-31.0f);
            if (detailed) {
                setStrokeStyle(0.6f, 1081007359);
                canvas.drawOval(-83.0f, -32.0f, 83.0f, 32.0f, paint);
                setStrokeStyle(0.5f, 1350291455);
                canvas.drawOval(-64.0f, -56.0f, 64.0f, 56.0f, paint);
            }
            setStrokeStyle(detailed ? 1.1f : 6.0f, -1213797633);
            canvas.drawOval(-72.0f, -21.0f, 72.0f, 21.0f, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(-1);
            // Points on the 44-radius circle lie 38 to 50 units from the gradient centre (1,6),
            // about 0.75 to 0.98 of 51, so the outer stops appear only on the side away from that
            // centre.
            paint.setShader(new RadialGradient(1.0f, 6.0f, 51.0f, new int[] { -15786687, -15586989, -14659430, -11813640, -3671041 }, new float[] { 0.0f, 0.53f, 0.78f, 0.94f, 1.0f }, Shader.TileMode.CLAMP));
            canvas.drawCircle(0.0f, 0.0f, 44.0f, paint);
            // A second fill lays a diagonal linear gradient over the sphere.
            paint.setShader(new LinearGradient(-35.0f, -35.0f, 32.0f, 28.0f, -1738678017, 2709935, Shader.TileMode.CLAMP));
            canvas.drawCircle(0.0f, 0.0f, 44.0f, paint);
            setStrokeStyle(0.9f, -1716914689);
            canvas.drawCircle(0.0f, 0.0f, 44.0f, paint);
            if (detailed) {
                setStrokeStyle(0.6f, 1350487807);
                canvas.drawArc(-41.0f, -22.0f, 41.0f, 9.0f, 180.0f, 180.0f, false, paint);
                canvas.drawArc(-39.0f, -30.0f, 39.0f, 10.0f, 180.0f, 180.0f, false, paint);
                // Six lower-half arcs, each 1 unit larger on every side than the last, with
                // half-axes from 70 x 19 to 75 x 24.
                for (int i = 0; i < 6; i++) {
                    setStrokeStyle(0.75f, 1348523519);
                    canvas.drawArc(-70 - i, -19 - i, 70 + i, 19 + i, 0.0f, 180.0f, false, paint);
                }
            }
            setStrokeStyle(detailed ? 1.85f : 7.0f, -4721409);
            canvas.drawArc(-72.0f, -21.0f, 72.0f, 21.0f, 0.0f, 180.0f, false, paint);
            // The first glow and dot sit on the ring: 37^2/72^2 + 18^2/21^2 is about 0.26 + 0.73,
            // close to 1.
            drawGlow(canvas, 37.0f, 18.0f, 14.0f, -10433281);
            drawDot(canvas, 37.0f, 18.0f, detailed ? 2.7f : 5.0f, -1);
            drawGlow(canvas, 56.0f, -17.0f, 13.0f, -1067395585);
            drawDot(canvas, 56.0f, -17.0f, detailed ? 3.5f : 8.0f, -854273);
            if (detailed) {
                drawDot(canvas, -62.0f, -21.0f, 2.0f, -10430977);
                drawDot(canvas, -30.0f, 50.0f, 1.7f, -5391105);
            }
        }
    }
