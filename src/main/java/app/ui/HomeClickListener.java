/*
 * Click listener that hides Home's dialog when kind is 0 and the payload is a Home, and runs the
 * payload as a Runnable for any other kind; the clicked view is not used.
 */
package app.ui;

import space.brirenor.Home;

/** Click listener that hides the Home dialog or runs a callback. */
public final class HomeClickListener implements android.view.View.OnClickListener {
    public final int kind;
    public final Object payload;

    public HomeClickListener(Object payload, int kind) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void onClick(android.view.View ignored) {
        switch (kind) {
            case 0:
                ((Home) payload).hideDialog();
                break;
            default:
                ((Runnable) payload).run();
                break;
        }
    }
}
