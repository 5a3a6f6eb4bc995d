/*
 * Tracks a rubber-band selection over a pane and draws it as a rectangle child of that pane. The
 * static setters expose the mode and coordinate fields to the press and move handlers, which are
 * given this controller. updateOverlay derives the rectangle from the start corner and the current
 * x/y. The release handler resets the mode, and its updateOverlay call then hides the rectangle.
 */
package unnamed;

import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Rectangle;

/**
 * A rubber-band "select area" overlay over a canvas pane: a primary press starts the area at the
 * pointer, moving the pointer stretches it from the start to the pointer, the release ends it.
 */
final class SelectionOverlayController {
    /** The pane under the overlay; it remembers where the pointer last was. */
    static final class Canvas extends Pane {
        private double mouseX;
        private double mouseY;

        Canvas() {
            // An event filter runs in the capture phase before the handlers on this node, so
            // getMouseX and getMouseY already hold the current event's position when those
            // handlers read them.
            addEventFilter(MouseEvent.ANY, e -> {
                mouseX = e.getX();
                mouseY = e.getY();
            });
        }

        double getMouseX() {
            return mouseX;
        }

        double getMouseY() {
            return mouseY;
        }
    }

    private final Canvas canvas;
    private final Rectangle area = new Rectangle();
    /**
     * Starts idle: the rectangle stays hidden until the mode becomes SELECT_AREA.
     */
    private EditMode mode = EditMode.WAIT_FOR_SELECTION;
    /**
     * x/y is the latest pointer position; the next updateOverlay copies it into endX/endY.
     */
    private double x;
    private double y;
    private double anchorX;
    private double anchorY;
    /**
     * The start corner stays fixed while the opposite corner follows the pointer.
     */
    private double startX;
    private double startY;
    private double endX;
    private double endY;

    SelectionOverlayController(Canvas canvas) {
        this.canvas = canvas;
        area.getStyleClass().add("selection-area");
        // Unmanaged, so the pane's size computation ignores the rectangle. Mouse-transparent, so
        // presses and drags over it still reach the canvas beneath.
        area.setManaged(false);
        area.setMouseTransparent(true);
        area.setVisible(false);
        canvas.getChildren().add(area);
        canvas.addEventHandler(MouseEvent.MOUSE_PRESSED, new PrimaryPressHandler(this));
        canvas.addEventHandler(MouseEvent.MOUSE_PRESSED, new PrimarySelectAreaHandler(this));
        // The same handler type is registered for plain moves and for drags, so the area follows
        // the pointer whether or not a button is held.
        canvas.addEventHandler(MouseEvent.MOUSE_MOVED, new MouseMoveHandler(this));
        canvas.addEventHandler(MouseEvent.MOUSE_DRAGGED, new MouseMoveHandler(this));
        // A release of any button ends the selection. endX/endY keep the last position shown while
        // selecting.
        canvas.addEventHandler(MouseEvent.MOUSE_RELEASED, e -> {
            mode = EditMode.WAIT_FOR_SELECTION;
            updateOverlay(this);
        });
    }

    static Canvas getCanvas(SelectionOverlayController c) { return c.canvas; }
    static void setMode(SelectionOverlayController c, EditMode mode) { c.mode = mode; }
    static void setX(SelectionOverlayController c, double v) { c.x = v; }
    static void setY(SelectionOverlayController c, double v) { c.y = v; }
    static void setAnchorX(SelectionOverlayController c, double v) { c.anchorX = v; }
    static void setAnchorY(SelectionOverlayController c, double v) { c.anchorY = v; }
    static void setStartX(SelectionOverlayController c, double v) { c.startX = v; }
    static void setStartY(SelectionOverlayController c, double v) { c.startY = v; }
    static void setEndX(SelectionOverlayController c, double v) { c.endX = v; }
    static void setEndY(SelectionOverlayController c, double v) { c.endY = v; }

    /** The area from the start to the pointer, while an area is being selected. */
    static void updateOverlay(SelectionOverlayController c) {
        // Example: start (50, 40) and pointer (20, 70) give a rectangle at x 20, y 40, with width
        // 30 and height 30. Dragging up-left therefore works the same as dragging down-right.
        boolean selecting = c.mode == EditMode.SELECT_AREA;
        c.area.setVisible(selecting);
        if (selecting) {
            c.endX = c.x;
            c.endY = c.y;
            c.area.setX(Math.min(c.startX, c.endX));
            c.area.setY(Math.min(c.startY, c.endY));
            c.area.setWidth(Math.abs(c.endX - c.startX));
            c.area.setHeight(Math.abs(c.endY - c.startY));
        }
    }
}
