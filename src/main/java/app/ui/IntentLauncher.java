/*
 * Starts a prepared Intent through Home.tryStart in one of three ways. Kind 0 starts it silently
 * and kind 1 adds a failure toast. Any other kind treats it as the end of an install preparation:
 * it resets Home's verifying state and cached page, re-renders, then starts or defers the Intent.
 */
package app.ui;

import space.brirenor.Home;

/** Starts an already prepared Intent from Home. */
public final class IntentLauncher implements Runnable {
    public final int kind;
    public final Home home;
    public final android.content.Intent intent;

    public IntentLauncher(Home home, android.content.Intent intent, int kind) {
        this.kind = kind;
        this.home = home;
        this.intent = intent;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                home.tryStart(intent);
                break;

            case 1:
                if (!home.tryStart(intent)) {
                    home.toast("Не удалось открыть приложение");
                }
                break;

            default:
                // The reset runs before the destroyed or finishing check, so state is cleared even
                // when the activity is going away.
                home.verifying = false;
                home.pageCache[0] = null;
                if (home.isDestroyed() || home.isFinishing()) {
                    break;
                }

                home.renderPage(false);
                // While Home is not resumed the Intent is only stored in pendingIntent, and a
                // later call here replaces any Intent already waiting there.
                if (!home.resumed) {
                    // Not in the foreground: keep the Intent to start later.
                    home.pendingIntent = intent;
                } else if (!home.tryStart(intent)) {
                    home.toast("Не удалось открыть установщик Android");
                }
                break;
        }
    }
}
