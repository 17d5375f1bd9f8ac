/*
 * Opens a URL, the app settings or a store page for one app described by a String array, where
 * index 1 holds the package id and index 2 a URL. Kinds 0, 2, 4 and 5 open the URL, and 1 and 3
 * open settings. Any other kind tries market links in a fixed list of store packages, then falls
 * back to Home.openAuroraOrFdroid.
 */
package app.ui;

import space.brirenor.Home;

/** Store shortcuts and user fallback for a package that is not present. */
public final class StoreLauncher implements Runnable {
    public final int kind;
    public final Home home;
    public final String[] args;

    public StoreLauncher(Home home, String[] args, int kind) {
        this.kind = kind;
        this.home = home;
        this.args = args;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
            case 2:
            case 4:
            case 5:
                home.openUrl(args[2]);
                break;

            case 1:
            case 3:
                home.openAppSettings(args[1]);
                break;

            default:
                String id = args[1];
                // Try each store in order; the Play Store only when its status is 3.
                String[] stores = {"com.aurora.store", "com.android.vending", "com.huawei.appmarket"};
                for (String store : stores) {
                    if (store.equals("com.android.vending") && home.vendingState.state != 3) {
                        continue;
                    }

                    android.net.Uri uri = android.net.Uri.parse((store.equals("com.huawei.appmarket") ? "appmarket" : "market")
                            + "://details?id=" + id);
                    // setPackage pins the Intent to that store, so tryStart fails when the store
                    // is absent and the loop moves on; the first success returns before the
                    // fallback.
                    if (home.tryStart(new android.content.Intent(android.content.Intent.ACTION_VIEW, uri).setPackage(store))) {
                        return;
                    }
                }
                // Reached only when no store in the list could be started.
                home.openAuroraOrFdroid();
                break;
        }
    }
}
