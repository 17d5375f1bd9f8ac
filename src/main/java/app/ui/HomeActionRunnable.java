/*
 * Runs one of several deferred UI actions chosen by kind, casting the shared target and payload to
 * the types that action needs. Kinds 0 to 4 expect the target to be a Home. Any other kind expects
 * an Updates job service and a JobParameters payload, and a mismatch fails with ClassCastException
 * when run. Each branch works only through Home or Updates methods, and the class keeps no state
 * beyond its three final fields.
 */
package app.ui;

import space.brirenor.Home;
import space.brirenor.Updates;

/** UI actions for Home, or for the Updates job, with one captured argument. */
public final class HomeActionRunnable implements Runnable {
    /**
     * Selects the branch in run; any value outside 0 to 4 falls to the job-finished branch.
     */
    public final int kind;
    public final android.content.ContextWrapper target;
    public final Object payload;

    public HomeActionRunnable(android.content.ContextWrapper target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                Home activity = (Home) target;
                // The payload must be a content Uri; the read-grant flag lets the package
                // installer open it without having its own file access.
                android.content.Intent install = new android.content.Intent(android.content.Intent.ACTION_VIEW)
                        .setDataAndType((android.net.Uri) payload, "application/vnd.android.package-archive")
                        .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (!activity.tryStart(install)) {
                    activity.toast("Не удалось открыть установщик Android");
                }
                break;

            case 1:
                // Ignore stale dismissals after a newer dialog has been shown.
                if (payload == ((Home) target).dialog) {
                    ((Home) target).removeDialog();
                }
                break;

            case 2:
                android.content.ClipboardManager clipboard = target.getSystemService(android.content.ClipboardManager.class);
                // The payload must be a String, and it replaces whatever primary clip was there
                // before.
                clipboard.setPrimaryClip(android.content.ClipData.newPlainText("BrireNor", (String) payload));
                ((Home) target).toast("Ссылка скопирована");
                break;

            // The payload must be a Runnable, and it is handed on unchanged together with false.
            case 3:
                ((Home) target).setUnknownSourcesRestriction(false, (Runnable) payload);
                break;

            case 4:
                Home home = (Home) target;
                // The verifying flag and the first cached page are cleared before the destroyed
                // check, so they are reset even when nothing is rendered.
                home.verifying = false;
                home.pageCache[0] = null;
                if (!home.isDestroyed()) {
                    home.renderPage(false);
                    // A SecurityException payload matches the digest mismatch thrown by
                    // MicroGStatus.prepareInstall; any other payload is reported as a storage
                    // problem.
                    home.toast((payload instanceof SecurityException)
                            ? "Контрольная сумма не совпала. Установка отменена."
                            : "Не удалось подготовить APK. Проверьте свободное место.");
                }
                break;

            // Reports the job as done with no reschedule request; the payload must be the
            // JobParameters the job was started with.
            default:
                ((Updates) target).jobFinished((android.app.job.JobParameters) payload, false);
                break;
        }
    }
}
