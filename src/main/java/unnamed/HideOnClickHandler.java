/*
 * Mouse handler that hides its floating popup whenever it fires. The event itself is ignored.
 */
package unnamed;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

final class HideOnClickHandler implements EventHandler<MouseEvent> {
    final FloatingPopup popup;

    HideOnClickHandler(final FloatingPopup popup) {
        this.popup = popup;
    }

    public final void hideOnClick(final MouseEvent event) {
        popup.hide();
    }

    @Override
    public void handle(final MouseEvent event) {
        hideOnClick(event);
    }
}
