/*
 * Lays out one view per CellSpec of a SheetGrid on an overlay pane, using tracks recomputed on
 * each layout pass. While sheetVisible is true, the editor's grid and event layers sit above the
 * overlay, which then ignores the mouse. Scene-level key filters turn this on when Ctrl and Shift
 * are held together, and turn it off when either is released. refreshNodes keeps nodeViews and the
 * overlay's children in step with layout.regions, and metrics exposes the geometry of the last
 * layout pass.
 */
package unnamed

import javafx.beans.property.BooleanProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.event.EventHandler
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import javafx.scene.layout.Pane

class SheetPane(
    val layout: SheetGrid,
    val callbacks: SheetModel
) : Pane() {

    /**
     * Set by the Ctrl+Shift shortcut or from outside through sheetVisibleProperty(). Its listener
     * adds or removes the editor layers.
     */
    private val sheetVisible = SimpleBooleanProperty(false)
    private val overlay = NoLayoutPane()
    private val editor = SheetEditor(this)

    var metrics: GridMetrics? = null
        private set
    private val nodeViews: MutableMap<CellSpec, SheetRegion> = HashMap()

    /**
     * True only when visibility came from the shortcut. Releasing Ctrl or Shift therefore never
     * hides a sheet that was shown through sheetVisibleProperty().
     */
    private var shortcutActive = false

    fun flashRegion(name: String) {
        editor.flashItem(name)
    }

    init {
        styleClass.add("sheet-pane")
        // getResource(...)!! throws if sheet.css cannot be found beside this class.
        stylesheets.add(SheetPane::class.java.getResource("sheet.css")!!.toExternalForm())
        children.add(overlay)

        sheetVisible.addListener { _, _, visible ->
            // While the editor layers are shown, the cell views ignore the mouse
            overlay.isMouseTransparent = visible
            isFocusTraversable = visible
            if (visible) {
                // Added after the overlay, so both layers draw above the cell views.
                children.addAll(editor.gridLayer, editor.eventLayer)
                editor.refresh()
                requestFocus()
            } else {
                // Ends any drag in progress before the layers are removed.
                editor.cancelDrag()
                children.removeAll(editor.gridLayer, editor.eventLayer)
            }
            requestLayout()
        }

        sceneProperty().addListener { _, oldScene, newScene ->
            oldScene?.removeEventFilter(KeyEvent.KEY_PRESSED, keyPressedHandler)
            oldScene?.removeEventFilter(KeyEvent.KEY_RELEASED, keyReleasedHandler)
            // A release in the old scene can no longer reach this pane, so a sheet shown by the
            // shortcut is hidden here.
            deactivateShortcut()
            newScene?.addEventFilter(KeyEvent.KEY_PRESSED, keyPressedHandler)
            newScene?.addEventFilter(KeyEvent.KEY_RELEASED, keyReleasedHandler)
        }

        editor.installHandlers()
        refreshNodes()
    }

    fun sheetVisibleProperty(): BooleanProperty = sheetVisible

    /**
     * Syncs the cell views with [layout]: creates views for new cells through [callbacks] and removes
     * views for cells no longer in the layout.
     */
    fun refreshNodes() {
        // Collected into a list first, because removing entries from a HashMap while iterating its
        // keys would throw.
        val stale = nodeViews.keys.filter { it !in layout.regions }
        stale.forEach { overlay.children.remove(nodeViews.remove(it)) }

        layout.regions.forEach { cell ->
            if (nodeViews[cell] == null) {
                val view = SheetRegion(callbacks.createCellNode(cell))
                overlay.children.add(view)
                nodeViews[cell] = view
            }
        }

        editor.refresh()
        requestLayout()
    }

    fun refreshAll() {
        refreshNodes()
        callbacks.reset()
    }

    fun getNodeView(spec: CellSpec): SheetRegion? = nodeViews[spec]

    private val keyPressedHandler: EventHandler<KeyEvent> = EventHandler {
        // Fires on the press that completes the combination. For example, with Shift held,
        // pressing Ctrl arrives with code CONTROL and both modifier flags set.
        if ((it.code == KeyCode.CONTROL || it.code == KeyCode.SHIFT)
            && it.isControlDown && it.isShiftDown && !sheetVisible.value
        ) {
            shortcutActive = true
            sheetVisible.set(true)
        }
    }

    private val keyReleasedHandler: EventHandler<KeyEvent> = EventHandler {
        if (shortcutActive && (it.code == KeyCode.CONTROL || it.code == KeyCode.SHIFT)) {
            deactivateShortcut()
        }
    }

    fun releaseIfNotHeld(controlDown: Boolean, shiftDown: Boolean) {
        // For example, controlDown true and shiftDown false hides a sheet that the shortcut
        // showed.
        if (shortcutActive && !(controlDown && shiftDown)) deactivateShortcut()
    }

    private fun deactivateShortcut() {
        if (shortcutActive) {
            shortcutActive = false
            sheetVisible.set(false)
        }
    }

    override fun layoutChildren() {
        // The content box is the pane size minus insets, snapped to pixels, and the tracks are
        // computed for that size.
        val cw = snapSizeX(width - insets.left - insets.right)
        val ch = snapSizeY(height - insets.top - insets.bottom)
        val cx = snapPositionX(insets.left)
        val cy = snapPositionY(insets.top)

        val tracks = layout.computeTracks(cw, ch)
        // Stays null until the first layout pass.
        metrics = GridMetrics(tracks, cx, cy, cw, ch)

        overlay.resizeRelocate(cx, cy, cw, ch)
        nodeViews.forEach { (spec, view) ->
            val r = tracks.boundsOf(spec)
            view.resizeRelocate(
                snapPositionX(r.x),
                snapPositionY(r.y),
                snapSizeX(r.width),
                snapSizeY(r.height)
            )
        }

        if (sheetVisible.value) {
            // The layers cover the whole pane, insets included, and are laid out only while they
            // are children.
            editor.gridLayer.resizeRelocate(0.0, 0.0, width, height)
            editor.eventLayer.resizeRelocate(0.0, 0.0, width, height)
            editor.layoutEmptyCells()
        }
    }

    /**
     * Ignores height: the minimum is the grid's total width plus the horizontal insets.
     */
    override fun computeMinWidth(height: Double): Double = insets.left + layout.totalWidth() + insets.right

    override fun computeMinHeight(width: Double): Double = insets.top + layout.totalHeight() + insets.bottom
}
