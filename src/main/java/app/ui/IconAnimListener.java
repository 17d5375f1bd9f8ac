/*
 * Update listener that TabIconView.animateTo attaches; on each frame it copies the animator's
 * float into the icon's progress and invalidates the icon, so onDraw redraws with the new blend.
 */
package app.ui;

import android.animation.ValueAnimator;

public final class IconAnimListener implements ValueAnimator.AnimatorUpdateListener {
        public final TabIconView icon;

        public IconAnimListener(TabIconView icon) {
            this.icon = icon;
        }

        @Override
        public final void onAnimationUpdate(ValueAnimator anim) {
            icon.progress = (float) anim.getAnimatedValue();
            icon.invalidate();
        }
    }
