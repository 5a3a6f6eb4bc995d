/*
 * Hyperlink subclass whose constructors attach an action handler at creation. The link shows
 * either a graphic node or plain text.
 */
package unnamed;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;

public final class ActionHyperlink extends Hyperlink {
    public ActionHyperlink(final Node node, final EventHandler<ActionEvent> action) {
        // Passing null text leaves the node as the link's only content.
        super(null, node);
        setOnAction(action);
    }

    public ActionHyperlink(final String name, final EventHandler<ActionEvent> action) {
        super(name);
        setOnAction(action);
    }

    public ActionHyperlink(final String name) {
        super(name);
    }
}
