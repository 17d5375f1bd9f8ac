/*
 * Pads Home's root by the system bars, so that with the window drawn edge to edge no content lies
 * under them; showDialog reads the same padding to size its sheet.
 */
package app.ui;

import android.view.View;
import android.view.WindowInsets;

public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    @Override
    @SuppressWarnings("deprecation")
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        return insets;
    }
}
