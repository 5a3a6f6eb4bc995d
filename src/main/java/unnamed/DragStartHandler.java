/*
 * Mouse-press handler that records the drag controller's starting state before a move or resize
 * begins. It writes the values through the controller's static setters, and later drag events read
 * them back. In resize mode a pinned or locked target keeps its stored origin and only the press
 * point is rescaled. Otherwise the full geometry is recorded.
 */
package unnamed;

import javafx.event.EventHandler;
import javafx.scene.CacheHint;
import javafx.scene.input.MouseEvent;

final class DragStartHandler implements EventHandler<MouseEvent> {
    final DragController owner;

    DragStartHandler(final DragController controller) {
        owner = controller;
    }

    public final void onPressed(final MouseEvent evt) {
        // Caching the scene root as a bitmap with a speed hint makes repaints cheaper while the
        // drag runs.
        DragController.getTarget(owner).getScene().getRoot().setCache(true);
        DragController.getTarget(owner).getScene().getRoot().setCacheHint(CacheHint.SPEED);
        DragController.setResizing(owner, false);
        // Presses within 5 px of the scene's top edge are flagged.
        DragController.setNearTop(owner, evt.getSceneY() < 5.0);
        DragController.setScreen(owner, null);
        DragController.setStartScreenX(owner, evt.getScreenX());
        if (DragController.isResizeMode(owner)) {
            if (SheetUtils.isPinned(DragController.getTarget(owner)) || owner.isLocked()) {
                // Scales the stored start X by the press's share of the target width, so 400 ×
                // (150 / 300) = 200. A stored start X of 100 or less falls back to half the width.
                DragController.setStartSceneX(owner, (DragController.getStartX(owner) > 100.0) ? DragController.getStartX(owner) * (evt.getSceneX() / DragController.getTarget(owner).getWidth())
                        : DragController.getTarget(owner).getWidth() * 0.5);
                // Same scaling for Y, but a stored start Y of 100 or less falls back to a fixed
                // 10.
                DragController.setStartSceneY(owner, (DragController.getStartY(owner) > 100.0) ? DragController.getStartY(owner) * (evt.getSceneY() / DragController.getTarget(owner).getHeight())
                        : 10.0);
            } else {
                DragController.setStartSceneX(owner, evt.getSceneX());
                DragController.setStartSceneY(owner, evt.getSceneY());
                // An unpinned, unlocked target records its current position and size as the new
                // origin.
                DragController.setStartX(owner, DragController.getTarget(owner).getX());
                DragController.setStartY(owner, DragController.getTarget(owner).getY());
                DragController.setStartWidth(owner, DragController.getTarget(owner).getWidth());
                DragController.setStartHeight(owner, DragController.getTarget(owner).getHeight());
            }
        } else {
            DragController.setStartSceneX(owner, evt.getSceneX());
            DragController.setStartSceneY(owner, evt.getSceneY());
        }
    }

    @Override
    public void handle(final MouseEvent event) {
        onPressed(event);
    }
}
