/*
 * Tests SheetGrid without any UI. computeTracks turns fixed and weighted tracks into pixel sizes
 * and starts, and its result answers hit tests, boundary searches and bounds. The grid itself
 * merges, places and moves CellSpec regions and inserts or deletes tracks, keeping regions inside
 * the grid and apart. Resizes take a computed layout, so tracks are computed first.
 */
package unnamed

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SheetGridTest {
    private fun rel(weight: Double, min: Double = 0.0) = SheetTrack(RelativeSize(weight), min)
    private fun weights(tracks: List<SheetTrack>) = tracks.map { (it.size as RelativeSize).value }

    /** Fixed 100, weight 1 with minimum 150, weight 2, in 520 px with 10 px gaps. */
    private fun threeColumns(vararg regions: CellSpec) =
        SheetGrid(mutableListOf(SheetTrack(FixedSize(100.0)), rel(1.0, 150.0), rel(2.0)), mutableListOf(rel(1.0), rel(1.0)), regions.toMutableList())

    @Test
    fun `tracks share the free space by weight, pinning tracks below their minimum`() {
        // 520 minus two 10 px gaps leaves 500. After the fixed 100, splitting the other 400 by 1:2
        // would give the middle track 133.3, below its 150 minimum, so it is pinned at 150 and the
        // weight-2 track takes the remaining 250.
        val g = threeColumns().computeTracks(520.0, 210.0)
        assertEquals(listOf(100.0, 150.0, 250.0), g.columnSizes.toList())
        assertEquals(listOf(0.0, 110.0, 270.0), g.columnStarts.toList())
        assertEquals(listOf(100.0, 100.0), g.rowSizes.toList())
        // Too small: relative tracks fall back to their minimums.
        assertEquals(listOf(100.0, 150.0, 0.0), threeColumns().computeTracks(100.0, 10.0).columnSizes.toList())
        assertEquals(270.0, threeColumns().totalWidth())
    }

    @Test
    fun `boundaries, hit tests and bounds`() {
        val g = threeColumns().computeTracks(520.0, 210.0)
        // columnStart(i) is the boundary after column i, at the middle of its gap: 100 + 5 and 260
        // + 5.
        assertEquals(105.0, g.columnStart(0))
        assertEquals(265.0, g.columnStart(1))
        // Gaps split at their middle, so 104.9 still falls in column 0; SheetCell takes the row
        // first, then the column.
        assertEquals(SheetCell(0, 0), g.cellAt(104.9, 0.0))
        assertEquals(SheetCell(1, 1), g.cellAt(105.0, 150.0))
        assertNull(g.cellAt(-0.1, 5.0))
        assertNull(g.cellAt(520.1, 5.0))
        assertEquals(SheetCell(0, 2), g.cellAtClamped(900.0, -40.0))
        assertEquals(0, g.columnBoundaryNear(97.0, 3.0))
        assertEquals(0, g.columnBoundaryNear(113.0, 3.0))
        assertNull(g.columnBoundaryNear(96.9, 3.0))
        assertEquals(0, g.rowBoundaryNear(105.0, 3.0))
        // The arguments are row, column, height and width: the width is 150 + 10 + 250 = 410 and
        // the height is 100 + 10 + 100 = 210, inner gaps included.
        assertEquals(SheetBounds(110.0, 0.0, 410.0, 210.0), g.boundsOf(0, 1, 2, 2))
    }

    @Test
    fun `dragging a boundary reweights relative pairs, rewrites fixed sides and clamps at minimums`() {
        val pair = SheetGrid(mutableListOf(rel(1.0, 50.0), rel(1.0, 60.0)), mutableListOf(rel(1.0)))
        // Both columns are 100 px; moving the boundary 20 px gives 120 and 80, rescaled to weights
        // 1.2 and 0.8 that keep the sum at 2.
        pair.resizeColumn(0, 20.0, pair.computeTracks(210.0, 10.0))
        assertEquals(listOf(1.2, 0.8), weights(pair.columns).map { Math.round(it * 1000) / 1000.0 })
        val clamped = SheetGrid(mutableListOf(rel(1.0, 50.0), rel(1.0, 60.0)), mutableListOf(rel(1.0)))
        // -200 would push column 0 under its 50 px minimum, so it stops at 50 and column 1 gets
        // 150, giving weights 0.5 and 1.5.
        clamped.resizeColumn(0, -200.0, clamped.computeTracks(210.0, 10.0))
        assertEquals(listOf(0.5, 1.5), weights(clamped.columns))

        val mixed = SheetGrid(mutableListOf(SheetTrack(FixedSize(100.0)), rel(3.0)), mutableListOf(rel(1.0)))
        // With a fixed side, that side's pixel size is rewritten from 100 to 130 and the relative
        // weight is left alone.
        mixed.resizeColumn(0, 30.0, mixed.computeTracks(310.0, 10.0))
        assertEquals(130.0, (mixed.columns[0].size as FixedSize).value)
        assertEquals(3.0, (mixed.columns[1].size as RelativeSize).value)
        assertThrows<IllegalArgumentException> { mixed.resizeColumn(1, 5.0, mixed.computeTracks(310.0, 10.0)) }
    }

    @Test
    fun `merge creates a region, grows the one it touches, and refuses two or a collision`() {
        val grid = threeColumns(CellSpec("a", 0, 0), CellSpec("b", 1, 2))
        // No region covers these cells, so a new one named new is made over their bounding box.
        val created = grid.merge(listOf(SheetCell(1, 0), SheetCell(1, 1)), "new")
        assertEquals(listOf(1, 0, 1, 2), listOf(created.row, created.col, created.height, created.width))

        // (0,0) belongs to a, so a grows to width 2 and the passed name goes unused.
        val grown = grid.merge(listOf(SheetCell(0, 0), SheetCell(0, 1)), "unused")
        assertEquals(listOf("a", 2), listOf(grown.name, grown.width))

        // a covers rows 0..1 of column 0; growing it to the box of (0,0),(0,1) would cover b.
        val blocked = threeColumns(CellSpec("a", 0, 0, 2, 1), CellSpec("b", 1, 1))
        assertFalse(blocked.isMergeable(listOf(SheetCell(0, 0), SheetCell(0, 1))))
        assertThrows<IllegalArgumentException> { blocked.merge(listOf(SheetCell(0, 0), SheetCell(0, 1)), "x") }
        // These cells touch both a and b, and merging two regions is refused.
        assertFalse(blocked.isMergeable(listOf(SheetCell(0, 0), SheetCell(1, 1))))
        assertThrows<IllegalArgumentException> { blocked.merge(listOf(SheetCell(1, 0), SheetCell(1, 1)), "x") }
        assertTrue(blocked.isMergeable(listOf(SheetCell(0, 1), SheetCell(0, 2))))
        // The constructor rejects overlapping regions: a's width of 2 reaches b's cell (0,1).
        assertThrows<IllegalArgumentException> { threeColumns(CellSpec("a", 0, 0, 1, 2), CellSpec("b", 0, 1)) }
    }

    @Test
    fun `placement is refused outside the grid or over another region, never over itself`() {
        val a = CellSpec("a", 0, 0, 1, 2)
        val b = CellSpec("b", 1, 2)
        val grid = threeColumns(a, b)
        assertTrue(grid.isAreaFree(0, 1, 1, 2, ignore = a))
        assertFalse(grid.isAreaFree(0, 1, 1, 2, ignore = null))
        grid.moveRegion(a, 0, 1)
        assertEquals(1, a.col)
        // Width 2 from (1,1) would cover b at (1,2); next, b at column 2 with width 2 would run
        // past the third column.
        assertThrows<IllegalArgumentException> { grid.moveRegion(a, 1, 1) }
        assertThrows<IllegalArgumentException> { grid.placeRegion(b, 1, 2, 1, 2) }
    }

    @Test
    fun `inserting and deleting tracks shifts, grows, shrinks and drops regions`() {
        val span = CellSpec("span", 0, 0, 1, 2)
        val single = CellSpec("single", 1, 1)
        val after = CellSpec("after", 1, 2)
        val grid = threeColumns(span, single, after)
        // Inserting at 1 widens span, which crosses that index, and shifts the regions from column
        // 1 onward.
        grid.insertColumn(1)
        assertEquals(listOf(0, 3), listOf(span.col, span.width))
        assertEquals(listOf(2, 3), listOf(single.col, after.col))
        assertEquals(1.5, weights(grid.columns.drop(1)).first())
        // Column 2 now holds only single, which is dropped; span shrinks back to width 2 and after
        // moves to column 2.
        grid.deleteColumn(2)
        assertEquals(listOf(span, after), grid.regions)
        assertEquals(listOf(2, 2), listOf(span.width, after.col))
        grid.deleteColumn(0)
        assertEquals(listOf(0, 1), listOf(span.col, span.width))
        // The second delete at 0 drops span, which is one column wide by now, and the last column
        // cannot be deleted.
        grid.deleteColumn(0)
        assertThrows<IllegalArgumentException> { grid.deleteColumn(0) }
        assertEquals(listOf(after), grid.regions)
    }
}
