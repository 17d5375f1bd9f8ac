/*
 * Lets the window draw behind the transparent status and navigation bars on API 30 and later;
 * InsetsListener then keeps the content clear of them.
 */
package app.ui;

import android.view.Window;

public final class WindowHelper {
    public static void setupWindow(Window window) {
        window.setDecorFitsSystemWindows(false);
    }
}
