/*
 * The Runnable behind Home's actions that carry an app or package index: app rows (kind 0),
 * component rows (1), quick tiles (2), the install retry after lifting the profile restriction (3),
 * the verify thread (4) and "Продолжить" in the install-info dialog (5). Kind 4 runs off the UI
 * thread and hands its result back to it through IntentLauncher or HomeActionRunnable.
 */
package app.ui;

import android.content.Intent;

import space.brirenor.Home;

public final class IndexedAction implements Runnable {
    public final int kind;
    public final int index;
    public final Home home;

    public IndexedAction(Home home, int index, int kind) {
        this.kind = kind;
        this.index = index;
        this.home = home;
    }

    @Override
    public final void run() {
        Home activity = home;
        switch (kind) {
            case 0:
                activity.showAppDialog(index);
                break;

            case 1:
                activity.startInstall(index);
                break;

            case 2:
                // Quick access opens the site in web mode and otherwise the app, falling back to
                // the app's dialog when it does not start.
                Intent launch = activity.launchIntentFor(index);
                if (activity.isWebMode()) activity.openUrl(activity.apps[index][2]);
                else if (!activity.tryStart(launch)) activity.showAppDialog(index);
                break;

            case 4:
                try {
                    activity.runOnUiThread(new IntentLauncher(activity, MicroGStatus.prepareInstall(activity, index), 2));
                } catch (Exception e) {
                    // A SecurityException is the digest mismatch; anything else a storage failure.
                    activity.runOnUiThread(new HomeActionRunnable(activity, e, 4));
                }
                break;

            default:
                activity.verifyAndInstall(index);
                break;
        }
    }
}
