package unnamed;

import javafx.scene.Node;

/**
 * Function that creates a node from string args.
 */
public interface NodeBuilder {
    /**
     * @param args
     *            Node args.
     *
     * @return Created node.
     */
    Node build(String... args);
}
