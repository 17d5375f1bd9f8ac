/*
 * Runnable that performs one Home command chosen by kind. It can open a fixed release page URL,
 * show a toast, open this app's unknown-sources setting, re-render the page, or start an update
 * check through Updates. Kind 5 checks the install permission first and, when it is missing, shows
 * a dialog whose button runs kind 4 instead of starting the check.
 */
package app.ui;

import space.brirenor.Home;
import space.brirenor.Updates;

/** Runnables posted to the UI looper with no captured value. */
public final class HomeCommandRunnable implements Runnable {
    public final int kind;
    public final Home home;

    public HomeCommandRunnable(Home home, int kind) {
        this.kind = kind;
        this.home = home;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                home.openUrl("https://github.com/microg/GmsCore/releases");
                break;

            case 1:
                home.toast("Запрет восстановлен");
                break;

            case 2:
            case 4:
                // Opens BrireNor's own "install unknown apps" setting.
                home.tryStart(new android.content.Intent(
                        android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        android.net.Uri.parse("package:" + home.getPackageName())));
                break;

            case 3:
                home.renderPage(false);
                break;

            case 5:
                // From Android 8 installs need this app's own permission; on older releases the
                // check is skipped and the update check starts directly.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                        && !home.getPackageManager().canRequestPackageInstalls()) {
                    home.showDialog("Разрешение Android",
                            "Разрешите установку из BrireNor, затем ещё раз нажмите «Установить».",
                            new String[] {"Открыть настройки"}, new HomeCommandRunnable(home, 4));
                    break;
                }
                // Differs from the default branch only in the third argument, which is true here
                // once the permission is known to be granted.
                Updates.startCheck(home, true, true, null);
                break;

            default:
                // Every kind above 5, and any negative kind, lands here.
                Updates.startCheck(home, true, false, null);
                break;
        }
    }
}
