/*
 * Stops the logo scene held by an AboutDialog whenever the dialog event this handler is registered
 * for fires. The event's contents are ignored.
 */
package unnamed;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.DialogEvent;

final class DialogEventHandler implements EventHandler {
    final AboutDialog owner;

    DialogEventHandler(final AboutDialog owner) {
        this.owner = owner;
    }

    public final void onDialogEvent(final DialogEvent it) {
        AboutDialog.getLogoScene(owner).stop();
    }

    @Override
    public void handle(Event event) {
        // The cast assumes registration only for dialog events.
        onDialogEvent((DialogEvent) event);
    }
}
