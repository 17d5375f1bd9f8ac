/*
 * Saves a switch's new value in Home's SharedPreferences under prefKey, then applies the side
 * effect for one of three known keys. It reschedules update checks, asks for the install
 * permission, or drops and rebuilds the cached pages. Other keys are only stored.
 */
package app.ui;

import space.brirenor.Home;
import space.brirenor.Updates;

/** Persists local preferences and applies their side effect immediately. */
public final class PrefSwitchListener implements android.widget.CompoundButton.OnCheckedChangeListener {
    public final Home home;
    public final String prefKey;
    public final android.widget.Switch toggle;

    public PrefSwitchListener(Home home, String prefKey, android.widget.Switch toggle) {
        this.home = home;
        this.prefKey = prefKey;
        this.toggle = toggle;
    }

    @Override
    public final void onCheckedChanged(android.widget.CompoundButton button, boolean checked) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // reads made after this line see the new value.
        home.prefs.edit().putBoolean(prefKey, checked).apply();
        if ("autoCheck".equals(prefKey)) {
            // Runs for both on and off, so turning the switch off also reaches the scheduler.
            Updates.scheduleChecks(home);
        }

        // The prompt appears only when the option is turned on, on Android 12 or later, and while
        // installs from this app are still not allowed. Its button runs HomeCommandRunnable kind
        // 2.
        if ("autoInstall".equals(prefKey) && checked
                && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S
                && !home.getPackageManager().canRequestPackageInstalls()) {
            home.showDialog("Автоустановка", "Для установки обновлений Android требует разрешить установку из BrireNor. На некоторых устройствах подтверждение останется обязательным.", new String[] {"Открыть настройки"}, new HomeCommandRunnable(home, 2));
        }
        if ("motion".equals(prefKey)) {
            // Drop every cached page so it is rebuilt with the new motion setting.
            java.util.Arrays.fill(home.pageCache, null);
            // Posting delays the re-render until the switch has finished handling this change.
            toggle.post(new HomeCommandRunnable(home, 3));
        }
    }
}
