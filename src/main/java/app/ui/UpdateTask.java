/*
 * Performs an update check in two phases using one class. The preferences constructor builds a
 * worker (state 1) that fetches the manifest, then downloads, installs or notifies as preferences
 * and network allow. It then posts a result task (state 0) to Updates.mainHandler. The result task
 * clears Updates.checkInProgress, reports the message, may open the update dialog on Home and then
 * runs the callback. payload holds the preferences in the first phase and the message in the
 * second.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;

import space.brirenor.Home;
import space.brirenor.Updates;

// Runnable из Updates: в состоянии 1 проверяет и готовит обновление, в состоянии 0 передаёт результат в главный поток.
public final class UpdateTask implements Runnable {
    /**
     * Only the constructors set it: 0 runs the delivery branch and 1 the checking branch.
     */
    public final int state;
    public final boolean manual;
    public final boolean silent;
    public final Context context;
    public final HomeActionRunnable callback;
    public final Object payload;

    public UpdateTask(String result, boolean checked, boolean silent, Context context, HomeActionRunnable callback) {
        this.state = 0;
        this.payload = result;
        this.manual = checked;
        this.silent = silent;
        this.context = context;
        this.callback = callback;
    }

    public UpdateTask(boolean manual, Context context, SharedPreferences prefs, boolean deniedAutoInstall, HomeActionRunnable callback) {
        this.state = 1;
        this.manual = manual;
        this.context = context;
        this.payload = prefs;
        this.silent = deniedAutoInstall;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.state) {
            case 0: {
                String result = (String) this.payload;
                boolean checked = this.manual;
                boolean silent = this.silent;
                Context context = this.context;
                HomeActionRunnable callback = this.callback;
                Updates.checkInProgress = false;
                Updates.setProgress(result, -1);
                Home home = (Home) Updates.homeRef.get();
                // Because the flags are swapped, checked here is the worker's silent flag and
                // silent is its manual flag; an empty result means a newer version was found
                // without error.
                boolean surfaced = checked
                        && !silent
                        && home != null
                        && home.resumed
                        && result.isEmpty()
                        && Updates.hasNewerVersion(context)
                        && home.dialog == null;
                if (surfaced) Updates.showUpdateDialog(home);
                if (callback != null) callback.run();
                return;
            }
            default: {
                Context context = this.context;
                boolean checked = this.manual;
                SharedPreferences prefs = (SharedPreferences) this.payload;
                boolean silent = this.silent;
                String result;
                try {
                    // A manual request that already knows of a newer version skips the fetch;
                    // otherwise the attempt time is saved before fetching, so it is kept even if
                    // the fetch throws.
                    if (!checked || !Updates.hasNewerVersion(context)) {
                        prefs.edit().putLong("attempt", System.currentTimeMillis()).apply();
                        Updates.fetchManifest(context);
                    }
                    boolean metered = context.getSystemService(ConnectivityManager.class).isActiveNetworkMetered();
                    boolean check = !silent && prefs.getBoolean("autoCheck", true);
                    if (Updates.hasNewerVersion(context)) {
                        // Metered networks block only automatic downloads; autoCheck and
                        // autoDownload both default to true.
                        if (!Updates.isDownloaded(context) && (checked || (check && !metered && prefs.getBoolean("autoDownload", true)))) {
                            Updates.downloadUpdate(context);
                        }
                        // Automatic install also needs Android 12 (SDK S) or later and
                        // autoInstall, which defaults to false.
                        boolean install = check && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && prefs.getBoolean("autoInstall", false) && context.getPackageManager().canRequestPackageInstalls();
                        if (Updates.isDownloaded(context) && (checked || install)) {
                            Updates.installUpdate(context, install && !checked);
                        } else if (check && prefs.getInt("alerted", 0) != prefs.getInt("nextCode", 0)) {
                            Updates.showNotification(context);
                            prefs.edit().putInt("alerted", prefs.getInt("nextCode", 0)).apply();
                        }
                        result = "";
                    } else {
                        result = "У вас последняя версия";
                    }
                } catch (SecurityException e) {
                    Updates.getUpdateFile(context).delete();
                    result = "Проверка обновления не пройдена";
                } catch (Exception e) {
                    String message = e.getMessage();
                    // Only a message that is exactly "space" maps to the storage text; for other
                    // failures the text depends on whether the request was manual.
                    result = "space".equals(message)
                            ? "Недостаточно места"
                            : (checked ? "Не удалось подготовить обновление" : "Сервер обновлений недоступен");
                }
                // Флаги передаются в обратном порядке: manual и silent меняются местами.
                Updates.mainHandler.post(new UpdateTask(result, silent, checked, context, this.callback));
                return;
            }
        }
    }
}
