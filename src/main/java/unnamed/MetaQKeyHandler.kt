/*
 * Blocks the Meta+Q shortcut by consuming it whenever the owning workspace disallows quitting.
 */
package unnamed

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent

class MetaQKeyHandler(private val owner: ConnectorWorkspace) : EventHandler<Event> {
    /**
     * Casts every event to KeyEvent, so this handler must only be registered for key events.
     */
    override fun handle(event: Event) = handleKeyEvent(event as KeyEvent)

    fun handleKeyEvent(event: KeyEvent) {
        if (event.isMetaDown && event.code == KeyCode.Q && !owner.isQuitAllowed()) {
            event.consume()
        }
    }
}
