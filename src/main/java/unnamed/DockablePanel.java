/*
 * Contract a dockable panel fulfils: id, titles, dock side, content and header nodes, and whether
 * it can close or float.
 */
package unnamed;

import java.util.List;

import javafx.scene.Node;

import kotlin.collections.CollectionsKt;

public interface DockablePanel {
    String getId();

    String getTitle();

    /**
     * Defaults to the plain title and can be overridden to show different text.
     */
    default String getDisplayTitle() {
        return getTitle();
    }

    DockSide getSide();

    default String getDockGroup() {
        return null;
    }

    Node getContent();

    Node getHeader();

    boolean isClosable();

    boolean isFloatable();

    default List<Node> getActions() {
        return CollectionsKt.emptyList();
    }

    default void onClosed() {
    }

    DockableDefaults DEFAULTS = DockableDefaults.INSTANCE;
}
