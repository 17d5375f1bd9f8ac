/*
 * Behind each choice button of a Home dialog: closes the dialog, then runs the action paired with
 * the button by position. A button past the end of the actions only closes the dialog.
 */
package actions;

import space.brirenor.Home;

public final class DialogChoiceListener implements Runnable {
    public final Home home;
    public final Runnable[] actions;
    public final int index;

    public DialogChoiceListener(Home home, Runnable[] actions, int index) {
        this.home = home;
        this.actions = actions;
        this.index = index;
    }

    @Override
    public final void run() {
        home.hideDialog();
        if (index < actions.length) actions[index].run();
    }
}
