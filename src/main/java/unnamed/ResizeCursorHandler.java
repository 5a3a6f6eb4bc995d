/*
 * Mouse handler that sets the scene cursor to a resize shape when the pointer is within 5 px of
 * any scene edge. Corners take priority: top-left and bottom-right give SE_RESIZE, while top-right
 * and bottom-left give NE_RESIZE.
 */
package unnamed;

import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;

final class ResizeCursorHandler implements EventHandler<MouseEvent> {
    final Scene scene;

    ResizeCursorHandler(final Scene scene) {
        this.scene = scene;
    }

    public final void updateCursor(final MouseEvent event) {
        boolean edgeLeft = event.getSceneX() < 5.0;
        boolean edgeTop = event.getSceneY() < 5.0;
        boolean edgeRight = event.getSceneX() > scene.getWidth() - 5.0;
        boolean edgeBottom = event.getSceneY() > scene.getHeight() - 5.0;
        // In an 800×600 scene, a pointer at (798, 599) is near both right and bottom and gets
        // SE_RESIZE. At (400, 2) only top holds, so it gets S_RESIZE.
        Cursor cursor = (edgeRight && edgeBottom) || (edgeTop && edgeLeft) ? Cursor.SE_RESIZE
                : (edgeLeft && edgeBottom) || (edgeTop && edgeRight) ? Cursor.NE_RESIZE
                        : edgeLeft || edgeRight ? Cursor.E_RESIZE
                                : (edgeTop || edgeBottom) ? Cursor.S_RESIZE : Cursor.DEFAULT;
        scene.setCursor(cursor);
    }

    @Override
    public void handle(final MouseEvent event) {
        updateCursor(event);
    }
}
