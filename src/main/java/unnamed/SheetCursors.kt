package unnamed

import javafx.scene.Cursor

/** Resize cursors of the eight [SheetHandle]s; row and col are -1, 0 or 1 (top/left, middle, bottom/right). */
object SheetCursors {
    @JvmStatic
    fun forCell(row: Int, col: Int): Cursor = when (row) {
        -1 -> if (col < 0) Cursor.NW_RESIZE else if (col > 0) Cursor.NE_RESIZE else Cursor.N_RESIZE
        1 -> if (col < 0) Cursor.SW_RESIZE else if (col > 0) Cursor.SE_RESIZE else Cursor.S_RESIZE
        else -> if (col < 0) Cursor.W_RESIZE else Cursor.E_RESIZE
    }
}
