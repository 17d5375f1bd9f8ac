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
    public final boolean download;
    public final boolean foreground;
    public final Context context;
    public final HomeActionRunnable callback;
    public final Object payload;

    public UpdateTask(String result, boolean foreground, boolean download, Context context, HomeActionRunnable callback) {
        this.state = 0;
        this.payload = result;
        this.download = download;
        this.foreground = foreground;
        this.context = context;
        this.callback = callback;
    }

    public UpdateTask(boolean download, Context context, SharedPreferences prefs, boolean foreground, HomeActionRunnable callback) {
        this.state = 1;
        this.download = download;
        this.context = context;
        this.payload = prefs;
        this.foreground = foreground;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.state) {
            case 0: {
                String result = (String) this.payload;
                Updates.checkInProgress = false;
                Updates.setProgress(result, -1);
                Home home = Updates.homeRef.get();
                // An empty result means a newer version was found without error; only a
                // foreground check that asked for no download opens the dialog.
                boolean surfaced = foreground
                        && !download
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
                SharedPreferences prefs = (SharedPreferences) this.payload;
                String result;
                try {
                    // A download request that already knows of a newer version skips the fetch;
                    // otherwise the attempt time is saved before fetching, so it is kept even if
                    // the fetch throws.
                    if (!download || !Updates.hasNewerVersion(context)) {
                        prefs.edit().putLong("attempt", System.currentTimeMillis()).apply();
                        Updates.fetchManifest(context);
                    }
                    boolean metered = context.getSystemService(ConnectivityManager.class).isActiveNetworkMetered();
                    boolean automatic = !foreground && prefs.getBoolean("autoCheck", true);
                    if (Updates.hasNewerVersion(context)) {
                        // Metered networks block only automatic downloads; autoCheck and
                        // autoDownload both default to true.
                        if (!Updates.isDownloaded(context) && (download || (automatic && !metered && prefs.getBoolean("autoDownload", true)))) {
                            Updates.downloadUpdate(context);
                        }
                        // Automatic install also needs Android 12 (SDK S) or later and
                        // autoInstall, which defaults to false.
                        boolean install = automatic && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && prefs.getBoolean("autoInstall", false) && context.getPackageManager().canRequestPackageInstalls();
                        if (Updates.isDownloaded(context) && (download || install)) {
                            Updates.installUpdate(context, install && !download);
                        } else if (automatic && prefs.getInt("alerted", 0) != prefs.getInt("nextCode", 0)) {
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
                    // failures the text depends on whether a download was requested.
                    result = "space".equals(message)
                            ? "Недостаточно места"
                            : (download ? "Не удалось подготовить обновление" : "Сервер обновлений недоступен");
                }
                Updates.mainHandler.post(new UpdateTask(result, foreground, download, context, this.callback));
                return;
            }
        }
    }
}
