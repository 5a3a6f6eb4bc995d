package unnamed;

import javafx.scene.Node;
import javafx.scene.layout.VBox;

public final class CenterPanel implements Dockable2 {

    private final String title;
    private final DockSide position;
    private final String label;
    private final VBox content;
    private boolean loaded;
    private boolean dirty;

    CenterPanel(AiChatPane pane) {
        super();
        this.title = "Center";
        this.position = DockSide.CENTER;
        this.label = "Ask";
        this.content = new VBox(new Node[]{pane.buildToolBar(), AiChatPane.getSendAction(pane), AiChatPane.getAttachmentsLabel(pane), AiChatPane.getMessageArea(pane), AiChatPane.getSendHintLabel(pane)});
    }

    @Override
    public String getId() {
        return this.title;
    }

    @Override
    public DockSide getSide() {
        return this.position;
    }

    @Override
    public String getTitle() {
        return this.label;
    }

    public VBox getContent() {
        return this.content;
    }

    @Override
    public boolean isClosable() {
        return this.loaded;
    }

    @Override
    public boolean isFloatable() {
        return this.dirty;
    }

    @Override
    public Node getHeader() {
        return AppUi.INSTANCE.headerIcons().create(new String[0]);
    }

    public Node getContentNode() {
        return (Node)this.getContent();
    }
}
