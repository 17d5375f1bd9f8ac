/*
 * On each animator frame, moves the TabBar indicator from a fractional start toward a target tab
 * and recolors the labels.
 */
package app.ui;

import android.animation.ValueAnimator;

// Анимирует положение и растяжение индикатора TabBar.
public final class IndicatorAnimListener implements ValueAnimator.AnimatorUpdateListener {
        public final TabBar tabBar;
        public final float from;
        public final int targetIndex;
        public final float inset;

        public IndicatorAnimListener(TabBar tabBar, float from, int targetIndex, float inset) {
            this.tabBar = tabBar;
            this.from = from;
            this.targetIndex = targetIndex;
            this.inset = inset;
        }

        @Override
        public final void onAnimationUpdate(ValueAnimator anim) {
            float eased = (float) anim.getAnimatedValue();
            // Linear blend: moving from 0 to target 2, an eased value of 0.5 gives position 1.
            tabBar.position = this.from + ((this.targetIndex - this.from) * eased);
            // The starting inset fades out while a bump peaking mid-way widens the indicator:
            // moving from 0 to 2 with inset 0 gives 2*0.36*0.25 = 0.18 at eased 0.5.
            tabBar.insetRatio = (this.inset * (1.0f - eased)) + (Math.abs(this.targetIndex - this.from) * 0.09f * 4.0f * eased * (1.0f - eased));
            tabBar.updateColors();
        }
    }
