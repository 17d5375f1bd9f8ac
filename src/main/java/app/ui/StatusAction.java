/*
 * The hero card's button. It follows the same priority as the label Home.renderPage gives it: the
 * compatibility choice on devices other than Huawei, the install or update of the pending package,
 * microG's settings, a component check, and otherwise the apps tab to choose a service.
 */
package app.ui;

import space.brirenor.Home;

public final class StatusAction implements Runnable {
    public final Home home;
    public final boolean webMode;
    public final boolean ready;
    public final int service;

    public StatusAction(Home home, boolean webMode, boolean ready, int service) {
        this.home = home;
        this.webMode = webMode;
        this.ready = ready;
        this.service = service;
    }

    @Override
    public final void run() {
        if (webMode || !(Home.hasEmbeddedSupport() || ready)) home.selectTab(1);
        else if (service >= 0 && Home.isHuawei()) home.startInstall(service);
        else if (service < 0 && home.gmsState.state == 2 && !home.hasBlockingState()) home.openGmsSettings();
        else home.showCompatInfo();
    }
}
