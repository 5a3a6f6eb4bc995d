/*
 * Edits a grid sheet layout interactively in JavaFX. It owns two overlay panes: a grid-line layer
 * and a pickable event layer. It turns mouse, key, context-menu and toolbar input into calls on
 * host.layout. Mouse input runs through a small state machine held in dragState: a press picks a
 * starting state, drags promote or update it, and release commits the result to the layout and
 * resets it to null. Selection is either one whole region (selectedItem) or a set of cells from a
 * marquee (selectedCells), and the handles, marquee and toolbar follow whichever is set. refresh
 * adds or removes nodes to match the layout, while layoutEmptyCells only positions existing nodes
 * from host.metrics.
 */
package unnamed

import javafx.animation.FadeTransition
import javafx.css.PseudoClass
import javafx.event.EventHandler
import javafx.scene.Cursor
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.ContextMenu
import javafx.scene.control.Label
import javafx.scene.control.MenuItem
import javafx.scene.control.SeparatorMenuItem
import javafx.scene.control.Tooltip
import javafx.scene.input.ContextMenuEvent
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Region
import javafx.util.Duration
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * Keeps no layout data of its own; every edit goes through host.layout and is followed by
 * host.refreshAll or host.requestLayout so views and overlays are rebuilt or moved.
 */
class SheetEditor(private val host: SheetPane) {

    /** Layer for the grid lines; does not receive mouse events. */
    val gridLayer: Pane = NoLayoutPane().apply { isMouseTransparent = true }

    /** Interaction layer: add hints, drag overlays, resize handles and toolbar (mouse-pickable). */
    val eventLayer: Pane = NoLayoutPane().apply { isPickOnBounds = true }

    /**
     * The region shown with the selected pseudo-class and the resize handles; it is changed only
     * through setSelected so those two stay in step with it.
     */
    private var selectedItem: CellSpec? = null
    /**
     * Cells picked by a marquee drag; filled only when a marquee is released and emptied by
     * clearSelection.
     */
    private val selectedCells: MutableSet<SheetCell> = mutableSetOf()

    /**
     * Tooltips are looked up from strings by key, so "merge" reads the entry "merge.tooltip".
     */
    private val mergeButton = createToolbarButton("merge", AppUi.IconLibraryInstance.mergeIcon().createNode())
    private val splitButton = createToolbarButton("split", AppUi.IconLibraryInstance.splitIcon().createNode())
    private val removeButton = createToolbarButton("remove", AppUi.IconLibraryInstance.removeIcon().createNode())
    /**
     * Starts hidden; updateToolbar decides visibility and layoutToolbar positions it over the
     * current selection.
     */
    private val toolbar = HBox(mergeButton, splitButton, removeButton).apply {
        styleClass.add("sheet-region-toolbar")
        isVisible = false
    }

    /** Tanlangan element atrofidagi 8 ta o'lcham tutqichi. */
    private val resizeHandles = createResizeHandles()

    /**
     * Holds one line per inner boundary: a layout with n tracks keeps n - 1 lines, so a
     * single-track layout has none.
     */
    private val columnLines = mutableListOf<Region>()
    private val rowLines = mutableListOf<Region>()
    /**
     * All overlays start hidden and mouse-transparent, so presses fall through to eventLayer's own
     * handlers.
     */
    private val marqueeRegion = createOverlayRegion("sheet-marquee")
    private val originGhost = createOverlayRegion("sheet-origin-ghost")
    private val dropTargetRegion = createOverlayRegion("sheet-drop-target")
    private val ghostRegion = createOverlayRegion("sheet-ghost")
    private val boundaryLine = createOverlayRegion("sheet-boundary-line")
    /**
     * Shows the sizes of the two tracks on either side of the boundary being dragged.
     */
    private val sizeChip = Label().apply {
        styleClass.add("sheet-size-chip")
        isVisible = false
        isMouseTransparent = true
    }

    /**
     * One hint per empty cell, thrown away and recreated on every rebuildEmptyCells.
     */
    private val emptyCells = mutableListOf<AddContentHint>()
    /**
     * Null when idle; hover and key handlers return early while it is set, so they cannot change
     * the selection in the middle of a drag.
     */
    private var dragState: DragState? = null

    /**
     * Overlays and toolbar are added first and the handles last, so the handles are drawn on top;
     * empty-cell hints are later inserted at index 0 so they sit beneath everything here.
     */
    init {
        eventLayer.children.addAll(
            marqueeRegion, originGhost, dropTargetRegion, ghostRegion,
            boundaryLine, sizeChip, toolbar
        )
        eventLayer.children.addAll(resizeHandles)
    }

    /**
     * Mouse handlers go on eventLayer, but keys are handled on host, which onMousePressed focuses
     * before anything else.
     */
    fun installHandlers() {
        eventLayer.onMousePressed = EventHandler(::onMousePressed)
        eventLayer.onMouseDragged = EventHandler(::onMouseDragged)
        eventLayer.onMouseReleased = EventHandler(::onMouseReleased)
        eventLayer.onMouseMoved = EventHandler(::onMouseMoved)
        eventLayer.onContextMenuRequested = EventHandler(::onContextMenu)
        host.addEventHandler(KeyEvent.KEY_PRESSED, EventHandler(::onKeyPressed))

        mergeButton.setOnAction { mergeSelection() }
        splitButton.setOnAction { splitSelection() }
        removeButton.setOnAction { removeSelection() }
    }

    /** Grid chiziqlari, bo'sh kataklar va toolbar holatini yangilaydi. */
    fun refresh() {
        // Nothing is rebuilt while the sheet is hidden.
        if (!host.sheetVisibleProperty().get()) return
        // Drops a selection whose region is no longer in the layout, so handles and toolbar are
        // not left on a removed region.
        selectedItem?.let { if (it !in host.layout.regions) setSelected(null) }
        updateGridLines()
        rebuildEmptyCells()
        updateToolbar()
        host.requestLayout()
    }

    /** Drag holatini bekor etadi va tanlovni tozalaydi. */
    fun cancelDrag() {
        // Track sizes are changed live while resizing, so cancelling must put both tracks back to
        // their sizes from the start of the drag and rebuild from the layout, not just hide the overlays.
        val drag = dragState
        if (drag is TrackResizeDrag) {
            val tracks = if (drag.column) host.layout.columns else host.layout.rows
            tracks[drag.index].size = drag.startSize
            tracks[drag.index + 1].size = drag.nextStartSize
            host.refreshAll()
        }
        // After this point the editor is idle with nothing selected and every drag overlay hidden,
        // the same state as after an Escape key press.
        dragState = null
        boundaryLine.isVisible = false
        sizeChip.isVisible = false
        ghostRegion.isVisible = false
        originGhost.isVisible = false
        dropTargetRegion.isVisible = false
        eventLayer.cursor = null
        setSelected(null)
        clearSelection()
        updateToolbar()
    }

    /**
     * Only positions nodes made earlier by refresh; without metrics it returns and leaves
     * everything where it was.
     */
    fun layoutEmptyCells() {
        val metrics = host.metrics ?: return
        layoutGridLines(metrics)
        for (hint in emptyCells) {
            // Bounds are relative to the grid origin, so the origin is added. The 2px inset on
            // each side turns a 100 by 40 cell into a 96 by 36 hint.
            val b = metrics.tracks.boundsOf(hint.row, hint.col, 1, 1)
            hint.resizeRelocate(metrics.originX + b.x + 2, metrics.originY + b.y + 2, b.width - 4, b.height - 4)
        }
        layoutResizeHandles(metrics)
    }

    /** Berilgan nomdagi elementni qisqa miltillatib ko'rsatadi. */
    fun flashItem(name: String) {
        // An unknown name does nothing.
        val cell = host.layout.regions.firstOrNull { it.name == name } ?: return
        val metrics = host.metrics ?: return
        val b = metrics.tracks.boundsOf(cell)
        // Outset by 2px on each side, so the highlight frames the region instead of covering its
        // edge.
        val flash = Region().apply {
            styleClass.add("sheet-highlight")
            isMouseTransparent = true
            resizeRelocate(metrics.originX + b.x - 2, metrics.originY + b.y - 2, b.width + 4, b.height + 4)
        }
        host.children.add(flash)
        // With four 280ms cycles and auto-reverse, the highlight fades out and back twice, about
        // 1.12 seconds in all, and then removes itself from host.
        FadeTransition(Duration.millis(280.0), flash).apply {
            fromValue = 1.0
            toValue = 0.15
            cycleCount = 4
            isAutoReverse = true
            setOnFinished { host.children.remove(flash) }
        }.play()
    }

    // region column / row tracks

    fun deleteColumn(index: Int) {
        // The user is asked to confirm only when the layout reports affected regions for this
        // column; otherwise it is deleted directly.
        val affected = host.layout.singleColumnRegions(index)
        if (affected.isEmpty() || host.callbacks.confirm(affected)) {
            host.layout.deleteColumn(index)
            host.refreshAll()
        }
    }

    fun deleteRow(index: Int) {
        // Same rule as deleteColumn, applied to the regions reported for this row.
        val affected = host.layout.singleRowRegions(index)
        if (affected.isEmpty() || host.callbacks.confirm(affected)) {
            host.layout.deleteRow(index)
            host.refreshAll()
        }
    }

    // endregion

    // region mouse handling

    private fun onMousePressed(event: MouseEvent) {
        // Only the primary button starts anything, and a press during an ongoing drag is ignored.
        if (event.button != MouseButton.PRIMARY || dragState != null) return
        // Focus goes to host so its key handler later gets Escape, Delete and the arrow keys.
        host.requestFocus()
        val metrics = host.metrics ?: return
        // Grid-relative coordinates for track lookups; the handle test below uses raw event
        // coordinates because handles are placed in eventLayer space.
        val x = event.x - metrics.originX
        val y = event.y - metrics.originY

        // 1. Tanlangan elementning resize handle'i
        val hit = resizeHandles.firstOrNull { it.isVisible && it.boundsInParent.contains(event.x, event.y) }
        val selected = selectedItem
        // The handle's row and col, each -1, 0 or 1, tell updateRangeDrag which edges of the
        // region may move.
        if (hit != null && selected != null) {
            dragState = RangeSelectDrag(selected, hit.row, hit.col)
            toolbar.isVisible = false
            event.consume()
            return
        }
        // 2. Ustun chegarasi -> columnni resayz qilish
        metrics.tracks.columnBoundaryNear(x, 3.0)?.let { boundary ->
            if (y in 0.0..metrics.height) {
                startResize(column = true, index = boundary, event, metrics)
                return
            }
        }
        // 3. Qator chegarasi -> rowni resayz qilish
        metrics.tracks.rowBoundaryNear(y, 3.0)?.let { boundary ->
            if (x in 0.0..metrics.width) {
                startResize(column = false, index = boundary, event, metrics)
                return
            }
        }
        // 4. Element ustida -> drag uchun yoki bosish bilan yoddan kechirish
        val cell = metrics.tracks.cellAt(x, y)
        // A press outside every cell clears both kinds of selection.
        if (cell == null) {
            setSelected(null)
            clearSelection()
            updateToolbar()
            return
        }
        val item = host.layout.regionAt(cell.row, cell.col)
        if (item != null) {
            setSelected(item)
            // The offset records which cell of the region was grabbed: pressing row 3 of a region
            // that starts at row 2 gives offsetRow 1, and updateMoveGhost keeps that offset under
            // the pointer.
            dragState = ItemPressDrag(item, event.x, event.y, cell.row - item.row, cell.col - item.col)
        } else {
            clearSelection()
            updateToolbar()
            // On an empty cell, a marquee begins only after the pointer passes the drag threshold.
            dragState = MarqueeStart(cell, event.x, event.y)
        }
        event.consume()
    }

    /**
     * Reads tracks[index + 1], so index must name a boundary that has a track on each side. The
     * start sizes are stored so every later update can recompute from them.
     */
    private fun startResize(column: Boolean, index: Int, event: MouseEvent, metrics: GridMetrics) {
        val tracks = if (column) host.layout.columns else host.layout.rows
        dragState = TrackResizeDrag(
            column = column, index = index,
            startX = event.x, startY = event.y,
            grid = metrics.tracks,
            startSize = tracks[index].size,
            nextStartSize = tracks[index + 1].size
        )
        eventLayer.cursor = if (column) Cursor.H_RESIZE else Cursor.V_RESIZE
        toolbar.isVisible = false
        boundaryLine.isVisible = true
        sizeChip.isVisible = true
        // Called at once so the boundary line and size chip appear before the first drag event.
        updateResize(dragState as TrackResizeDrag, event)
        event.consume()
    }

    private fun onMouseDragged(event: MouseEvent) {
        when (val drag = dragState) {
            is TrackResizeDrag -> updateResize(drag, event)
            is RangeSelectDrag -> updateRangeDrag(drag, event)
            is ItemPressDrag -> {
                // A 4px threshold keeps small jitter a click: a move of (3, 2) is about 3.6px and
                // stays a press, and releasing a press commits nothing.
                if (hypot(event.x - drag.pressX, event.y - drag.pressY) > 4.0) {
                    dragState = ItemMoveDrag(drag.cell, drag.offsetRow, drag.offsetCol)
                    originGhost.isVisible = true
                    toolbar.isVisible = false
                    updateMoveGhost(dragState as ItemMoveDrag, event)
                }
            }
            is ItemMoveDrag -> updateMoveGhost(drag, event)
            is MarqueeStart -> {
                if (hypot(event.x - drag.pressX, event.y - drag.pressY) > 4.0) {
                    // Starting a marquee drops the single-region selection, so the two kinds of
                    // selection are not shown together.
                    setSelected(null)
                    dragState = MarqueeDrag(drag.start)
                    marqueeRegion.isVisible = true
                    updateMarquee(dragState as MarqueeDrag, event)
                }
            }
            is MarqueeDrag -> updateMarquee(drag, event)
            // An idle drag returns before consuming the event.
            null -> return
        }
        event.consume()
    }

    private fun onMouseReleased(event: MouseEvent) {
        when (val drag = dragState) {
            is TrackResizeDrag -> {
                boundaryLine.isVisible = false
                sizeChip.isVisible = false
                eventLayer.cursor = null
                // The track sizes were already changed live in updateResize, so release only
                // rebuilds from the layout.
                host.refreshAll()
            }
            is RangeSelectDrag -> {
                ghostRegion.isVisible = false
                ghostRegion.styleClass.remove("sheet-drop-invalid")
                val cell = drag.cell
                // A region is placed only when the new area was valid at the last drag update and
                // differs from the original.
                if (drag.valid && !drag.unchanged) {
                    host.layout.placeRegion(cell, drag.newRow, drag.newCol, drag.newRowCount, drag.newColCount)
                    host.refreshAll()
                }
            }
            is ItemMoveDrag -> {
                originGhost.isVisible = false
                dropTargetRegion.isVisible = false
                dropTargetRegion.styleClass.remove("sheet-drop-invalid")
                val cell = drag.cell
                // A move is committed only to a valid target that differs from the region's
                // current top-left cell.
                if (drag.valid && (drag.row != cell.row || drag.col != cell.col)) {
                    host.layout.moveRegion(cell, drag.row, drag.col)
                    host.refreshAll()
                }
            }
            is MarqueeDrag -> {
                // A finished marquee replaces any earlier cell selection.
                selectedCells.clear()
                selectedCells += drag.cells
            }
            is ItemPressDrag, is MarqueeStart, null -> Unit
        }
        // Reset for every outcome, then the toolbar is re-evaluated now that no drag is running.
        dragState = null
        updateToolbar()
        host.requestLayout()
        event.consume()
    }

    private fun onMouseMoved(event: MouseEvent) {
        // Hover has no effect while any drag state is set.
        if (dragState != null) return
        host.releaseIfNotHeld(event.isControlDown, event.isShiftDown)
        if (!host.sheetVisibleProperty().get()) return
        val metrics = host.metrics ?: return
        val x = event.x - metrics.originX
        val y = event.y - metrics.originY
        // Uses the same 3px tolerance and grid bounds as onMousePressed, so the cursor matches
        // what a press would do.
        val onColumnEdge = y in 0.0..metrics.height &&
                metrics.tracks.columnBoundaryNear(x, 3.0) != null
        val onRowEdge = x in 0.0..metrics.width &&
                metrics.tracks.rowBoundaryNear(y, 3.0) != null
        eventLayer.cursor = when {
            onColumnEdge -> Cursor.H_RESIZE
            onRowEdge -> Cursor.V_RESIZE
            else -> null
        }
        // Ko'p tanlov ichidagi hover uni saqlaydi, tashqaridagisi esa tozalaydi
        val hoverCell = metrics.tracks.cellAt(x, y)
        if (selectedCells.isNotEmpty()) {
            if (hoverCell != null && hoverCell in selectedCells) return
            clearSelection()
        }
        // Hovering selects the region under the pointer, so outside a marquee the selection
        // follows the mouse; an empty cell or no cell gives null.
        val hover = hoverCell?.let { host.layout.regionAt(it.row, it.col) }
        setSelected(hover)
        updateToolbar()
        host.requestLayout()
    }

    /** Host darajasidagi klaviatura ishlovchisi. */
    private fun onKeyPressed(event: KeyEvent) {
        // Keys are ignored while the sheet is hidden or a drag is running.
        if (!host.sheetVisibleProperty().get() || dragState != null) return
        when (event.code) {
            KeyCode.ESCAPE -> { setSelected(null); clearSelection(); updateToolbar(); event.consume() }
            KeyCode.DELETE, KeyCode.BACK_SPACE -> { removeSelection(); event.consume() }
            // Arrow keys move the selected region by one cell; moveSelection consumes the key even
            // when the move is refused.
            KeyCode.UP -> moveSelection(-1, 0, event)
            KeyCode.DOWN -> moveSelection(1, 0, event)
            KeyCode.LEFT -> moveSelection(0, -1, event)
            KeyCode.RIGHT -> moveSelection(0, 1, event)
            else -> Unit
        }
    }

    private fun onContextMenu(event: ContextMenuEvent) {
        val metrics = host.metrics ?: return
        // A right-click outside every cell shows no menu.
        val cell = metrics.tracks.cellAt(event.x - metrics.originX, event.y - metrics.originY) ?: return
        buildContextMenu(cell).show(eventLayer, event.screenX, event.screenY)
        event.consume()
    }

    private fun buildContextMenu(cell: SheetCell): ContextMenu {
        val insertColBefore = MenuItem(strings.getString("insertColumnBefore.text")).apply {
            // "Before" inserts at the clicked index and "after" at index + 1, so the clicked track
            // shifts only in the first case.
            setOnAction { host.layout.insertColumn(cell.col); host.refreshAll() }
        }
        val insertColAfter = MenuItem(strings.getString("insertColumnAfter.text")).apply {
            setOnAction { host.layout.insertColumn(cell.col + 1); host.refreshAll() }
        }
        val deleteCol = MenuItem(strings.getString("deleteColumn.text")).apply {
            // Disabled when only one column is left, so the menu cannot delete the last one.
            isDisable = host.layout.columns.size == 1
            setOnAction { deleteColumn(cell.col) }
        }
        val insertRowBefore = MenuItem(strings.getString("insertRowAbove.text")).apply {
            setOnAction { host.layout.insertRow(cell.row); host.refreshAll() }
        }
        val insertRowAfter = MenuItem(strings.getString("insertRowBelow.text")).apply {
            setOnAction { host.layout.insertRow(cell.row + 1); host.refreshAll() }
        }
        val deleteRow = MenuItem(strings.getString("deleteRow.text")).apply {
            // The same rule for rows: the last remaining row cannot be deleted from the menu.
            isDisable = host.layout.rows.size == 1
            setOnAction { deleteRow(cell.row) }
        }
        return ContextMenu(
            insertColBefore, insertColAfter, deleteCol,
            SeparatorMenuItem(),
            insertRowBefore, insertRowAfter, deleteRow
        )
    }

    // endregion

    // region drag handling

    private fun updateResize(drag: TrackResizeDrag, event: MouseEvent) {
        val metrics = host.metrics ?: return
        // Ikkala track o'lchamini drag boshidagi qiymatga qaytaramiz
        val tracks = if (drag.column) host.layout.columns else host.layout.rows
        // Sizes are reset before each update and the full delta is applied, so updates never pile
        // up: moves of +5 and then +8 give a total change of 8, not 13.
        tracks[drag.index].size = drag.startSize
        tracks[drag.index + 1].size = drag.nextStartSize
        val delta = if (drag.column) event.x - drag.startX else event.y - drag.startY
        // Uses the grid captured at the start of the drag, so the delta is applied against the
        // starting geometry.
        if (drag.column) host.layout.resizeColumn(drag.index, delta, drag.grid)
        else host.layout.resizeRow(drag.index, delta, drag.grid)
        host.requestLayout()
        // Tracks are recomputed here from the new sizes instead of waiting for the layout pass
        // that requestLayout schedules, so the line and chip follow the pointer.
        val grid = host.layout.computeTracks(metrics.width, metrics.height)
        if (drag.column) {
            val bx = metrics.originX + grid.columnStart(drag.index)
            // A 1.5px line is centred on the boundary by shifting it back half its width.
            boundaryLine.resizeRelocate(bx - 0.75, metrics.originY, 1.5, metrics.height)
            sizeChip.text = formatTrackSizes(tracks, drag.index, grid.columnSizes, metrics.width)
        } else {
            val by = metrics.originY + grid.rowStart(drag.index)
            boundaryLine.resizeRelocate(metrics.originX, by - 0.75, metrics.width, 1.5)
            sizeChip.text = formatTrackSizes(tracks, drag.index, grid.rowSizes, metrics.height)
        }
        sizeChip.autosize()
        // The chip sits 14px right of and 28px above the pointer.
        sizeChip.relocate(event.x + 14, event.y - 28)
    }

    private fun updateRangeDrag(drag: RangeSelectDrag, event: MouseEvent) {
        val metrics = host.metrics ?: return
        // Clamped so that dragging past the grid still picks the nearest edge cell.
        val target = metrics.tracks.cellAtClamped(event.x - metrics.originX, event.y - metrics.originY)
        var firstRow = drag.cell.row
        var lastRow = drag.cell.bottom
        var firstCol = drag.cell.col
        var lastCol = drag.cell.right
        // Sichqoncha qaysi tutqich yo'nalishida bo'lsa, faqat o'sha tomon siljiydi
        if (drag.handleRow < 0) firstRow = minOf(target.row, lastRow)
        if (drag.handleRow > 0) lastRow = maxOf(target.row, firstRow)
        if (drag.handleCol < 0) firstCol = minOf(target.col, lastCol)
        if (drag.handleCol > 0) lastCol = maxOf(target.col, firstCol)
        drag.newRow = firstRow; drag.newCol = firstCol
        drag.newRowCount = lastRow - firstRow + 1; drag.newColCount = lastCol - firstCol + 1
        // Validity is recomputed on every move, and onMouseReleased uses the last value.
        drag.valid = host.layout.isAreaFree(drag.newRow, drag.newCol, drag.newRowCount, drag.newColCount, drag.cell)
        val b = metrics.tracks.boundsOf(drag.newRow, drag.newCol, drag.newRowCount, drag.newColCount)
        ghostRegion.isVisible = true
        setDropInvalid(ghostRegion, !drag.valid)
        ghostRegion.resizeRelocate(metrics.originX + b.x, metrics.originY + b.y, b.width, b.height)
    }

    private fun updateMoveGhost(drag: ItemMoveDrag, event: MouseEvent) {
        val metrics = host.metrics ?: return
        val grid = metrics.tracks
        val origin = grid.boundsOf(drag.cell)
        originGhost.resizeRelocate(metrics.originX + origin.x, metrics.originY + origin.y, origin.width, origin.height)

        // Outside the grid, the target is hidden and the drag is marked invalid, so release leaves
        // the region in place.
        val target = grid.cellAt(event.x - metrics.originX, event.y - metrics.originY) ?: run {
            dropTargetRegion.isVisible = false
            drag.valid = false
            return
        }
        // Subtracts the grab offset so the grabbed cell, not the top-left one, follows the
        // pointer.
        val row = target.row - drag.offsetRow
        val col = target.col - drag.offsetCol
        drag.row = row; drag.col = col
        drag.valid = host.layout.isAreaFree(row, col, drag.cell.height, drag.cell.width, drag.cell)
        // drag.row and drag.col keep the unclamped values; only the drawn rectangle is clamped and
        // cut to the grid. A 2-row region aimed at row 4 of a 5-row grid is drawn one row high.
        val clampedRow = row.coerceIn(0, host.layout.rows.size - 1)
        val clampedCol = col.coerceIn(0, host.layout.columns.size - 1)
        val b = grid.boundsOf(
            clampedRow, clampedCol,
            minOf(drag.cell.height, host.layout.rows.size - clampedRow),
            minOf(drag.cell.width, host.layout.columns.size - clampedCol)
        )
        dropTargetRegion.isVisible = true
        setDropInvalid(dropTargetRegion, !drag.valid)
        dropTargetRegion.resizeRelocate(metrics.originX + b.x, metrics.originY + b.y, b.width, b.height)
    }

    private fun updateMarquee(drag: MarqueeDrag, event: MouseEvent) {
        val metrics = host.metrics ?: return
        drag.end = metrics.tracks.cellAtClamped(event.x - metrics.originX, event.y - metrics.originY)
        // Normalises start and end so the marquee works when dragged in any direction.
        val firstRow = minOf(drag.start.row, drag.end.row)
        val lastRow = maxOf(drag.start.row, drag.end.row)
        val firstCol = minOf(drag.start.col, drag.end.col)
        val lastCol = maxOf(drag.start.col, drag.end.col)
        val b = metrics.tracks.boundsOf(firstRow, firstCol, lastRow - firstRow + 1, lastCol - firstCol + 1)
        marqueeRegion.resizeRelocate(metrics.originX + b.x, metrics.originY + b.y, b.width, b.height)
    }

    private fun moveSelection(deltaRow: Int, deltaCol: Int, event: KeyEvent) {
        val item = selectedItem ?: return
        val row = item.row + deltaRow
        val col = item.col + deltaCol
        // The move is checked with isAreaFree first, so a blocked move changes nothing.
        if (host.layout.isAreaFree(row, col, item.height, item.width, item)) {
            host.layout.moveRegion(item, row, col)
            host.refreshAll()
        }
        event.consume()
    }

    // endregion

    // region selection / visuals

    private fun setSelected(cell: CellSpec?) {
        // Identity check: reselecting the same region does no work.
        if (selectedItem === cell) return
        selectedItem?.let { host.getNodeView(it)?.pseudoClassStateChanged(SELECTED, false) }
        selectedItem = cell
        cell?.let { host.getNodeView(it)?.pseudoClassStateChanged(SELECTED, true) }
        // All eight handles are shown or hidden together.
        for (handle in resizeHandles) handle.isVisible = cell != null
    }

    private fun clearSelection() {
        selectedCells.clear()
        marqueeRegion.isVisible = false
    }

    private fun updateToolbar() {
        val item = selectedItem
        // Merge needs at least two selected cells that the layout reports as mergeable.
        mergeButton.isDisable = selectedCells.size < 2 || !host.layout.isMergeable(selectedCells)
        // Split is offered only for regions larger than one cell.
        splitButton.isDisable = item == null || (item.height == 1 && item.width == 1)
        removeButton.isDisable = item == null
        // Hidden during any drag even when something is selected.
        toolbar.isVisible = dragState == null && (item != null || selectedCells.isNotEmpty())
    }

    private fun rebuildEmptyCells() {
        // Old hints are removed from eventLayer before the list is emptied, otherwise they would
        // stay on screen.
        for (hint in emptyCells) eventLayer.children.remove(hint)
        emptyCells.clear()
        for (row in 0 until host.layout.rows.size) {
            for (col in 0 until host.layout.columns.size) {
                if (host.layout.regionAt(row, col) == null) {
                    val hint = AddContentHint(row, col).apply {
                        // Clicking an empty cell asks callbacks to create content at that row and
                        // column.
                        onMouseClicked = EventHandler { host.callbacks.requestCreate(row, col); it.consume() }
                    }
                    emptyCells += hint
                    eventLayer.children.add(0, hint)
                }
            }
        }
    }

    private fun updateGridLines() {
        updateLines(columnLines, host.layout.columns.size - 1, "sheet-grid-line-vertical")
        updateLines(rowLines, host.layout.rows.size - 1, "sheet-grid-line-horizontal")
    }

    private fun updateLines(lines: MutableList<Region>, count: Int, styleClass: String) {
        // Reuses existing line nodes and only adds or removes the difference.
        while (lines.size > count) gridLayer.children.remove(lines.removeLast())
        while (lines.size < count) {
            val line = Region().apply { this.styleClass.addAll("sheet-grid-line", styleClass) }
            lines += line
            gridLayer.children.add(line)
        }
    }

    private fun layoutGridLines(metrics: GridMetrics) {
        val grid = metrics.tracks
        // Lines are 1px wide and shifted by half a pixel so they are centred on their track
        // position.
        columnLines.forEachIndexed { index, line ->
            line.resizeRelocate(metrics.originX + grid.columnStart(index) - 0.5, metrics.originY, 1.0, metrics.height)
        }
        rowLines.forEachIndexed { index, line ->
            line.resizeRelocate(metrics.originX, metrics.originY + grid.rowStart(index) - 0.5, metrics.width, 1.0)
        }
    }

    private fun layoutResizeHandles(metrics: GridMetrics) {
        val item = selectedItem
        if (item != null) {
            val b = metrics.tracks.boundsOf(item)
            val left = metrics.originX + b.x
            val top = metrics.originY + b.y
            for (handle in resizeHandles) {
                // Col -1, 0 and 1 pick the left edge, the middle or the right edge, and row works
                // the same way vertically. Each handle is a 7px square centred on its point.
                val cx = when (handle.col) { -1 -> left; 1 -> left + b.width; else -> left + b.width / 2 }
                val cy = when (handle.row) { -1 -> top; 1 -> top + b.height; else -> top + b.height / 2 }
                handle.resizeRelocate(cx - 3.5, cy - 3.5, 7.0, 7.0)
            }
            layoutToolbar(b, metrics)
        } else if (selectedCells.isNotEmpty()) {
            // The marquee is redrawn around the bounding box of the selected cells, so it survives
            // a relayout.
            val firstRow = selectedCells.minOf { it.row }; val lastRow = selectedCells.maxOf { it.row }
            val firstCol = selectedCells.minOf { it.col }; val lastCol = selectedCells.maxOf { it.col }
            val b = metrics.tracks.boundsOf(firstRow, firstCol, lastRow - firstRow + 1, lastCol - firstCol + 1)
            marqueeRegion.isVisible = true
            marqueeRegion.resizeRelocate(metrics.originX + b.x, metrics.originY + b.y, b.width, b.height)
            layoutToolbar(b, metrics)
        }
    }

    private fun layoutToolbar(bounds: SheetBounds, metrics: GridMetrics) {
        toolbar.applyCss()
        toolbar.autosize()
        // The toolbar is centred on the selection, 4px below its top edge, then kept inside host:
        // with a host 300 wide and a toolbar 120 wide, x is limited to 0 to 180.
        val x = metrics.originX + bounds.x + bounds.width / 2 - toolbar.width / 2
        val y = metrics.originY + bounds.y + 4
        toolbar.relocate(
            x.coerceIn(0.0, maxOf(0.0, host.width - toolbar.width)),
            y.coerceIn(0.0, maxOf(0.0, host.height - toolbar.height))
        )
    }

    /**
     * Produces text like "120px | 35%" for the two tracks on each side of boundary index.
     */
    private fun formatTrackSizes(tracks: List<SheetTrack>, index: Int, sizes: DoubleArray, total: Double): String =
        formatTrackSize(tracks[index], sizes[index], total) + " | " +
                formatTrackSize(tracks[index + 1], sizes[index + 1], total)

    private fun formatTrackSize(track: SheetTrack, px: Double, total: Double): String =
        if (track.size is FixedSize) "${px.roundToInt()}px" else "${(px / total * 100).roundToInt()}%"

    private fun setDropInvalid(region: Region, invalid: Boolean) {
        // Checks first so the style class is never added twice.
        if (invalid && "sheet-drop-invalid" !in region.styleClass) region.styleClass += "sheet-drop-invalid"
        if (!invalid) region.styleClass -= "sheet-drop-invalid"
    }

    // endregion

    private fun createToolbarButton(key: String, icon: Node) =
        Button(null, icon).apply {
            styleClass.add("sheet-toolbar-button")
            // Not focus-traversable, so pressing a button leaves focus, and therefore the key
            // handling, on host.
            isFocusTraversable = false
            tooltip = Tooltip(strings.getString("$key.tooltip"))
        }

    private fun createOverlayRegion(styleClass: String) =
        Region().apply { this.styleClass.add(styleClass); isVisible = false; isMouseTransparent = true }

    /**
     * A 3 by 3 grid of positions without the centre gives the eight handles.
     */
    private fun createResizeHandles(): List<SheetHandle> = buildList {
        for (row in -1..1) for (col in -1..1) {
            if (row == 0 && col == 0) continue
            add(SheetHandle(row, col))
        }
    }

    // region actions

    private fun mergeSelection() {
        val cells = selectedCells.toList()
        // Checked again here because the action can be reached without updateToolbar having just
        // run.
        if (cells.size < 2 || !host.layout.isMergeable(cells)) return
        val merged = host.layout.merge(cells, host.callbacks.newName())
        clearSelection()
        host.refreshAll()
        // Selected after refreshAll so the merged region gets its highlight and handles.
        setSelected(merged)
        updateToolbar()
        host.requestLayout()
    }

    private fun splitSelection() {
        val item = selectedItem ?: return
        // The selection is kept, and refresh drops it if the region is no longer in the layout.
        host.layout.collapse(item)
        host.refreshAll()
        updateToolbar()
    }

    private fun removeSelection() {
        val item = selectedItem ?: return
        // Nothing is removed unless the user confirms.
        if (!host.callbacks.confirm(listOf(item))) return
        host.layout.removeRegion(item)
        setSelected(null)
        host.refreshAll()
    }

    // endregion

    companion object {
        /**
         * Texts are looked up by SheetPane's class, shared by every editor instance.
         */
        @JvmStatic val strings = ClassTexts(SheetPane::class)

        /**
         * Pseudo-class that setSelected toggles on the selected region's view.
         */
        private val SELECTED = PseudoClass.getPseudoClass("selected")
    }
}
