package unnamed;

import javafx.scene.Node;

/**
 * Function that creates a node from string args.
 */
public interface NodeFactory2 {
    /**
     * @param args
     *            Node args.
     *
     * @return Created node.
     */
    Node build(String... args);
}
