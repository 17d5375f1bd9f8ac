/*
 * Refreshes Home's UI through Updates.refreshUi when Updates.homeRef currently returns a Home;
 * otherwise it does nothing.
 */
package app.ui;

import space.brirenor.Home;
import space.brirenor.Updates;

public final class HomeRefreshTask implements Runnable {
    @Override
    public final void run() {
        Home home = Updates.homeRef.get();
        if (home != null) Updates.refreshUi(home);
    }
}
