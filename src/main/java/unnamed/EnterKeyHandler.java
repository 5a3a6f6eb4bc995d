/*
 * Key handler for the chat pane. Ctrl+Enter is consumed and runs the pane's ask-or-cancel action
 * through ActionRunner with the pane's actions. Every other key passes through untouched.
 */
package unnamed;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

final class EnterKeyHandler implements EventHandler {
    final AiChatPane owner;

    EnterKeyHandler(AiChatPane pane) {
        super();
        this.owner = pane;
    }

    public final void onKeyPressed(KeyEvent event) {
        if (event.getCode() == KeyCode.ENTER && event.isControlDown()) {
            // Consuming stops other handlers and the control's default key processing from also
            // acting on this Enter.
            event.consume();
            // the last two parameters keep their default values
            ActionRunner.run(this.owner.getActions(), this.owner.askOrCancel());
        }

    }

    @Override
    public void handle(Event event) {
        // The raw EventHandler gets untyped events, so a non-key event would throw
        // ClassCastException here.
        this.onKeyPressed((KeyEvent)event);
    }
}
