/*
 * Pane whose layout pass does nothing, so its children keep whatever positions and sizes are set
 * on them.
 */
package unnamed;

import javafx.scene.layout.Pane;

/**
 * Pane without layout.
 */
public final class NoLayoutPane extends Pane {
    @Override
    protected void layoutChildren() {
    }
}
