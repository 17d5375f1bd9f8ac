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
        switch (kind) {
            case 0:
                home.showAppDialog(index);
                break;

            case 1:
                home.startInstall(index);
                break;

            case 2:
                // Quick access opens the site in web mode and otherwise the app, falling back to
                // the app's dialog when it does not start.
                Intent launch = home.launchIntentFor(index);
                if (home.isWebMode()) home.openUrl(home.apps[index][2]);
                else if (!home.tryStart(launch)) home.showAppDialog(index);
                break;

            case 4:
                try {
                    home.runOnUiThread(new IntentLauncher(home, MicroGStatus.prepareInstall(home, index), 2));
                } catch (Exception e) {
                    // A SecurityException is the digest mismatch; anything else a storage failure.
                    home.runOnUiThread(new HomeActionRunnable(home, e, 4));
                }
                break;

            default:
                home.verifyAndInstall(index);
                break;
        }
    }
}
