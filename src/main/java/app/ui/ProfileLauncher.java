/*
 * Starts Home's main activity in the user profile named by the handle through CrossProfileApps,
 * and shows a toast pointing to the system profile switcher if the platform refuses.
 */
package app.ui;

import android.content.pm.CrossProfileApps;
import android.os.UserHandle;

import space.brirenor.Home;

/** Opens Home in another profile, or asks the user to switch profiles by hand. */
public final class ProfileLauncher implements Runnable {
    public final Home home;
    public final CrossProfileApps crossProfileApps;
    public final UserHandle userHandle;

    public ProfileLauncher(Home home, CrossProfileApps crossProfileApps, UserHandle userHandle) {
        this.home = home;
        this.crossProfileApps = crossProfileApps;
        this.userHandle = userHandle;
    }

    @Override
    public final void run() {
        try {
            // startMainActivity throws a RuntimeException such as SecurityException when that
            // profile is not available to this app, and the catch turns this into the toast
            // instead of a crash.
            crossProfileApps.startMainActivity(new android.content.ComponentName(home, Home.class), userHandle);
        } catch (RuntimeException profileUnavailableOrUnauthorized) {
            home.toast("Используйте переключатель профиля в меню приложений Android");
        }
    }
}
