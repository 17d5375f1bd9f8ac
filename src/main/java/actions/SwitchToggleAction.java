/*
 * Behind a switch row: a tap anywhere on the row flips the switch, whose own listener then stores
 * the preference. kind is kept as Home gives it (3 for switch rows).
 */
package actions;

import android.widget.CompoundButton;

public final class SwitchToggleAction implements Runnable {
    public final CompoundButton toggle;
    public final int kind;

    public SwitchToggleAction(CompoundButton toggle, int kind) {
        this.toggle = toggle;
        this.kind = kind;
    }

    @Override
    public final void run() {
        toggle.toggle();
    }
}
