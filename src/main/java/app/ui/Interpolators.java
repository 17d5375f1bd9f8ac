/*
 * Shared motion curves, the colour evaluator, dp conversion and the rounded gradient backgrounds
 * that Home, TabBar, TabIconView, BackgroundView and the listeners use.
 */
package app.ui;

import android.animation.ArgbEvaluator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.PathInterpolator;

public final class Interpolators {
    public static final TimeInterpolator decelerate = new DecelerateInterpolator();
    public static final TimeInterpolator emphasized = new PathInterpolator(0.05f, 0.7f, 0.1f, 1f);
    public static final TimeInterpolator standard = new PathInterpolator(0.2f, 0f, 0f, 1f);
    public static final TimeInterpolator accelerateDecelerate = new AccelerateDecelerateInterpolator();
    public static final ArgbEvaluator argbEvaluator = new ArgbEvaluator();

    public static int dp(Context context, int value) {
        return dp(context, (float) value);
    }

    /** Rounds to whole pixels, so -6 dp at density 2 gives -12 px. */
    public static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * A diagonal gradient from start to end with corners of radiusDp and a 1 dp border in stroke; a
     * stroke of 0 draws no visible border.
     */
    public static GradientDrawable gradientBackground(Context context, int radiusDp, int start, int end, int stroke) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {start, end});
        drawable.setCornerRadius(dp(context, radiusDp));
        drawable.setStroke(dp(context, 1), stroke);
        return drawable;
    }
}
