/*
 * Mouse handler that stores in the shared resize state which scene edges a press falls within 5 px
 * of. It also stores the pointer's screen position and the scene size at that moment. A corner
 * press sets two flags, such as left and top.
 */
package unnamed;

import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;

final class ResizeStateUpdater implements EventHandler<MouseEvent> {
    final ResizeState state;

    final Scene scene;

    ResizeStateUpdater(final ResizeState state, final Scene scene) {
        this.state = state;
        this.scene = scene;
    }

    public final void updateEdges(final MouseEvent event) {
        state.setResizeLeft(event.getSceneX() < 5.0);
        state.setResizeTop(event.getSceneY() < 5.0);
        state.setResizeRight(event.getSceneX() > scene.getWidth() - 5.0);
        state.setResizeBottom(event.getSceneY() > scene.getHeight() - 5.0);
        // Screen coordinates are used here, while the edge tests above use scene coordinates.
        state.setInitialX(event.getScreenX());
        state.setInitialY(event.getScreenY());
        state.setInitialWidth(scene.getWidth());
        state.setInitialHeight(scene.getHeight());
    }

    @Override
    public void handle(final MouseEvent event) {
        updateEdges(event);
    }
}
