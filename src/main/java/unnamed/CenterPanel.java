/*
 * Dockable center panel titled "Ask". It takes the chat pane's toolbar, send action, attachments
 * label, message area and send hint once, at construction, and stacks them top to bottom in one
 * VBox. Its id, side and title are fixed. Nothing in the class assigns closable or floatable, so
 * both keep their default false.
 */
package unnamed;

import javafx.scene.Node;
import javafx.scene.layout.VBox;

public final class CenterPanel implements DockablePanel {

    private final String id;
    private final DockSide side;
    private final String title;
    private final VBox content;
    private boolean closable;
    private boolean floatable;

    CenterPanel(AiChatPane pane) {
        super();
        this.id = "Center";
        this.side = DockSide.CENTER;
        this.title = "Ask";
        // The order of the children sets the vertical layout, and getContent returns this same
        // VBox on every call.
        this.content = new VBox(new Node[]{pane.buildToolBar(), AiChatPane.getSendAction(pane), AiChatPane.getAttachmentsLabel(pane), AiChatPane.getMessageArea(pane), AiChatPane.getSendHintLabel(pane)});
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public DockSide getSide() {
        return this.side;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    public VBox getContent() {
        return this.content;
    }

    @Override
    public boolean isClosable() {
        return this.closable;
    }

    @Override
    public boolean isFloatable() {
        return this.floatable;
    }

    @Override
    public Node getHeader() {
        // Each call builds a new header node, passing an empty name array.
        return AppUi.INSTANCE.headerIcons().create(new String[0]);
    }

    /**
     * Returns the same VBox as getContent, typed as a plain Node.
     */
    public Node getContentNode() {
        return this.getContent();
    }
}
