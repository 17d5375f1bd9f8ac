/*
 * Touch listener that shrinks a view slightly on press and restores it on release or cancel, but
 * only when Home allows animations. It passes the pressed state on to any direct TabIconView
 * children. It always returns false, so the view's own click handling still runs.
 */
package app.ui;

import space.brirenor.Home;

/** Slight scale feedback on press, also passed on to the tab icons. */
public final class PressScaleListener implements android.view.View.OnTouchListener {
    public final Home home;

    public PressScaleListener(Home home) {
        this.home = home;
    }

    @Override
    public final boolean onTouch(android.view.View view, android.view.MotionEvent event) {
        if (home.useAnimations()) {
            // Only DOWN, UP and CANCEL animate; MOVE and other actions leave the current scale as
            // it is.
            boolean pressed = event.getActionMasked() == android.view.MotionEvent.ACTION_DOWN;
            if (pressed || event.getActionMasked() == android.view.MotionEvent.ACTION_CANCEL || event.getActionMasked() == android.view.MotionEvent.ACTION_UP) {
                // A 0.976 scale takes a 200 px wide view to about 195 px over 160 ms; UP and
                // CANCEL return it to 1.
                view.animate().scaleX(pressed ? 0.976f : 1f).scaleY(pressed ? 0.976f : 1f).setDuration(160L)
                        .setInterpolator(Interpolators.standard).start();
                if (view instanceof android.view.ViewGroup) {
                    android.view.ViewGroup group = (android.view.ViewGroup) view;
                    // Only direct children are checked, so a TabIconView nested deeper is not
                    // animated.
                    for (int i = 0; i < group.getChildCount(); i++) {
                        android.view.View child = group.getChildAt(i);
                        if (child instanceof TabIconView) {
                            ((TabIconView) child).animateTo(pressed);
                        }
                    }
                }
            }
        }
        return false;
    }
}
