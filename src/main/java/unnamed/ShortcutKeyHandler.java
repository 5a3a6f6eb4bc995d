/*
 * Key handler that calls KeyActions.dispatch for its owner on every event.
 */
package unnamed;

import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;

/**
 * Forwards key events to {@link KeyActions}.
 */
final class ShortcutKeyHandler implements EventHandler<KeyEvent> {
    final KeyActions owner;

    ShortcutKeyHandler(final KeyActions owner) {
        this.owner = owner;
    }

    /**
     * dispatch receives only the owner, so the key event's details are not passed on.
     */
    public final void onKeyPressed(final KeyEvent evt) {
        KeyActions.dispatch(owner);
    }

    @Override
    public void handle(final KeyEvent event) {
        onKeyPressed(event);
    }
}
