/*
 * Back callback for API 33 and later; it does exactly what Home.onBackPressed does.
 */
package app.ui;

import android.window.OnBackInvokedCallback;

import space.brirenor.Home;

public final class BackCallback implements OnBackInvokedCallback {
    public final Home home;

    public BackCallback(Home home) {
        this.home = home;
    }

    @Override
    public final void onBackInvoked() {
        home.onBackPressed();
    }
}
