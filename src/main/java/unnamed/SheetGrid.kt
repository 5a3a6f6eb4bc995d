/*
 * Keeps a sheet's column and row tracks and its named rectangular regions consistent under
 * editing, and turns the track specs into pixel geometry. The constructor rejects regions that lie
 * outside the grid or overlap each other. Each editing method then either checks the target area
 * before writing, or shifts region coordinates so they follow inserted and deleted tracks.
 * computeTracks splits a width and height among fixed and relative tracks, with a gap between
 * neighbours. The sizes in the resulting geometry feed resizeColumn and resizeRow, which move one
 * boundary and rewrite the two tracks beside it. Track and region objects are changed in place
 * inside the lists passed to the constructor.
 */
package unnamed

import kotlin.math.max

/**
 * Editable model for a sheet grid. It owns the column and row track lists and the named
 * regions, each covering one cell or a rectangular span. Track geometry is reported through
 * [SheetTrackGeometry].
 */
public class SheetGrid(
    public val columns: MutableList<SheetTrack>,
    public val rows: MutableList<SheetTrack>,
    public val regions: MutableList<CellSpec> = mutableListOf(),
    private var gap: Double = 10.0,
) {
    /**
     * Spans and bounds are checked for every region before any overlap test, so a region that
     * sticks out of the grid is reported as such rather than as an overlap.
     */
    init {
        require(columns.isNotEmpty()) { "a sheet grid needs at least one column" }
        require(rows.isNotEmpty()) { "a sheet grid needs at least one row" }
        regions.forEach { region ->
            validateRegion(region.name, region.row, region.col, region.height, region.width)
        }
        // Each unordered pair is compared once, since secondIndex starts after firstIndex; the
        // cost grows with the square of the region count.
        regions.indices.forEach { firstIndex ->
            (firstIndex + 1 until regions.size).forEach { secondIndex ->
                require(!regions[firstIndex].overlaps(regions[secondIndex])) {
                    "regions ${regions[firstIndex].name} and ${regions[secondIndex].name} overlap"
                }
            }
        }
    }

    /**
     * Because the regions are kept disjoint, at most one region should match; a cell no region
     * covers gives null.
     */
    public fun regionAt(row: Int, col: Int): CellSpec? = regions.firstOrNull { it.covers(row, col) }

    public fun isAreaFree(row: Int, col: Int, height: Int, width: Int, ignore: CellSpec?): Boolean {
        // Negative starts and spans below 1 fail here before any region is consulted, so callers
        // get false rather than an exception.
        if (row < 0 || col < 0 || height < 1 || width < 1) return false
        // The end is exclusive: with 3 rows, row 2 with height 1 fits (3 <= 3), but row 2 with
        // height 2 does not (4 > 3).
        if (row + height > rows.size || col + width > columns.size) return false

        // ignore is compared by identity, so a region being moved or resized does not block its
        // own old area.
        return regions.none { region ->
            region !== ignore && region.overlapsArea(row, col, height, width)
        }
    }

    /**
     * Whether [merge] accepts [cells]: they lie inside the grid and in their bounding
     * box touch at most one existing region, and expanding that region to the box overlaps no
     * other region.
     */
    public fun isMergeable(cells: Collection<SheetCell>): Boolean {
        // This mirrors merge's checks but returns false where merge throws, so the two must be
        // changed together.
        if (cells.isEmpty()) return false
        if (cells.any { it.row !in rows.indices || it.col !in columns.indices }) return false

        val minRow = cells.minOf { it.row }
        val maxRow = cells.maxOf { it.row }
        val minCol = cells.minOf { it.col }
        val maxCol = cells.maxOf { it.col }
        // Regions are tested against the selection's bounding box, not the single cells. Selecting
        // (0,0) and (2,2) gives a 3x3 box, so a region at (1,1) counts as touched even though it
        // was not selected.
        val touched = regions.filter { region ->
            region.overlapsArea(minRow, minCol, maxRow - minRow + 1, maxCol - minCol + 1)
        }
        if (touched.size > 1) return false
        // With no touched region, the box is inside the grid and overlaps nothing, so a new region
        // always fits.
        val region = touched.firstOrNull() ?: return true

        val regionMinRow = minOf(minRow, region.row)
        val regionMaxRow = maxOf(maxRow, region.bottom)
        val regionMinCol = minOf(minCol, region.col)
        val regionMaxCol = maxOf(maxCol, region.right)
        return regions.none { other ->
            other !== region && other.overlapsArea(
                regionMinRow,
                regionMinCol,
                regionMaxRow - regionMinRow + 1,
                regionMaxCol - regionMinCol + 1,
            )
        }
    }

    /**
     * Editor merge: turns a selection of [SheetCell]s into a region spanning their bounding box.
     * If the box touches no region, a new region is created; if it touches exactly one, that
     * region is grown to cover both its own area and the box. Two or more regions, or a grown
     * region that would overlap another region, is rejected.
     */
    public fun merge(cells: Collection<SheetCell>, name: String): CellSpec {
        require(cells.isNotEmpty()) { "a merge needs at least one selected cell" }
        cells.forEach { cell ->
            require(cell.row in rows.indices && cell.col in columns.indices) {
                "selected cell (row ${cell.row}, column ${cell.col}) is outside the ${rows.size}x${columns.size} grid"
            }
        }

        val minRow = cells.minOf { it.row }
        val maxRow = cells.maxOf { it.row }
        val minCol = cells.minOf { it.col }
        val maxCol = cells.maxOf { it.col }
        // As in isMergeable, the bounding box decides which regions are touched.
        val touched = regions.filter { region ->
            region.overlapsArea(minRow, minCol, maxRow - minRow + 1, maxCol - minCol + 1)
        }

        require(touched.size <= 1) {
            "the selection touches ${touched.size} regions; merge accepts empty cells plus at most one region"
        }

        val region = touched.firstOrNull()
        if (region == null) {
            // The name argument is used only on this path; a grown region keeps its own name.
            val created = CellSpec(name, minRow, minCol, maxRow - minRow + 1, maxCol - minCol + 1)
            regions.add(created)
            return created
        }

        // The union of the region and the box. For example, a region on rows 1..2 and column 1,
        // merged with a selection of row 0 and columns 1..3, becomes rows 0..2 and columns 1..3,
        // with height 3 and width 3.
        val mergedMinRow = minOf(minRow, region.row)
        val mergedMaxRow = maxOf(maxRow, region.bottom)
        val mergedMinCol = minOf(minCol, region.col)
        val mergedMaxCol = maxOf(maxCol, region.right)
        val collision = regions.firstOrNull { other ->
            other !== region && other.overlapsArea(
                mergedMinRow,
                mergedMinCol,
                mergedMaxRow - mergedMinRow + 1,
                mergedMaxCol - mergedMinCol + 1,
            )
        }
        // The message lambda runs only when the check fails, and collision is then non-null, so
        // the !! cannot throw there.
        require(collision == null) {
            "merging region ${region.name} to the selection's bounding box would overlap region ${collision!!.name}"
        }

        // The fields are written only after every check has passed, so a rejected merge leaves the
        // region unchanged.
        region.row = mergedMinRow
        region.col = mergedMinCol
        region.height = mergedMaxRow - mergedMinRow + 1
        region.width = mergedMaxCol - mergedMinCol + 1
        return region
    }

    public fun collapse(region: CellSpec) {
        // No overlap check is needed, because shrinking to the home cell stays inside the region's
        // old area.
        requireRegion(region)
        region.height = 1
        region.width = 1
    }

    public fun removeRegion(region: CellSpec) {
        requireRegion(region)
        regions.remove(region)
    }

    /** Moves [region]'s home cell to (row, col), keeping its span. Rejected if it leaves the grid or overlaps another region. */
    public fun moveRegion(region: CellSpec, row: Int, col: Int) {
        requireRegion(region)
        // The span is kept, so only the home cell is tested; the region's own old area does not
        // count as a collision.
        require(isAreaFree(row, col, region.height, region.width, ignore = region)) {
            "region ${region.name} cannot move to row $row, column $col: the target leaves the grid or is covered by another region"
        }
        region.row = row
        region.col = col
    }

    /** Sets [region]'s home cell and span together. Rejected if out of range or overlapping another region. */
    public fun placeRegion(region: CellSpec, row: Int, col: Int, height: Int, width: Int) {
        requireRegion(region)
        // isAreaFree would also return false for these spans; this earlier check only gives a more
        // specific message.
        require(height >= 1 && width >= 1) { "region ${region.name} needs spans of at least 1, got ${height}x$width" }
        require(isAreaFree(row, col, height, width, ignore = region)) {
            "region ${region.name} cannot cover rows $row..${row + height - 1}, columns $col..${col + width - 1}: it would leave the grid or overlap another region"
        }
        region.row = row
        region.col = col
        region.height = height
        region.width = width
    }

    public fun insertColumn(index: Int) {
        require(index in 0..columns.size) { "column insert position $index is outside 0..${columns.size}" }

        // The new track gets the mean relative weight of the existing tracks, so it takes an
        // average share of the free space.
        columns.add(index, SheetTrack(RelativeSize(averageWeight(columns))))
        regions.forEach { region ->
            when {
                // Regions starting at or after the insert position move right. A region straddling
                // it (col < index <= right) widens. For a region at column 1 with width 2,
                // inserting at 2 makes it width 3; inserting at 1 shifts it to column 2.
                region.col >= index -> region.col++
                index <= region.right -> region.width++
                else -> Unit
            }
        }
    }

    public fun insertRow(index: Int) {
        require(index in 0..rows.size) { "row insert position $index is outside 0..${rows.size}" }

        rows.add(index, SheetTrack(RelativeSize(averageWeight(rows))))
        regions.forEach { region ->
            when {
                // Same rule as for columns: regions at or below the new row move down, and a
                // region straddling it grows taller.
                region.row >= index -> region.row++
                index <= region.bottom -> region.height++
                else -> Unit
            }
        }
    }

    /** Single-column regions the deletion of column [col] would remove. */
    public fun singleColumnRegions(col: Int): List<CellSpec> = regions.filter { it.col == col && it.width == 1 }

    /** Single-row regions the deletion of row [row] would remove. */
    public fun singleRowRegions(row: Int): List<CellSpec> = regions.filter { it.row == row && it.height == 1 }

    public fun deleteColumn(index: Int) {
        require(columns.size > 1) { "the last column cannot be deleted" }
        require(index in columns.indices) { "column $index is outside 0..${columns.size - 1}" }

        // Regions that lie only in the deleted column are removed first, so the shrink below never
        // brings a width to 0.
        regions.removeAll(singleColumnRegions(index))

        columns.removeAt(index)
        regions.forEach { region ->
            when {
                // Regions right of the deleted column move left. A wider region that includes it,
                // even when it starts there, keeps its col and loses one column of width.
                region.col > index -> region.col--
                index <= region.right -> region.width--
                else -> Unit
            }
        }
    }

    public fun deleteRow(index: Int) {
        require(rows.size > 1) { "the last row cannot be deleted" }
        require(index in rows.indices) { "row $index is outside 0..${rows.size - 1}" }

        // Regions that lie only in the deleted row are removed first, so no height drops to 0.
        regions.removeAll(singleRowRegions(index))

        rows.removeAt(index)
        regions.forEach { region ->
            when {
                region.row > index -> region.row--
                index <= region.bottom -> region.height--
                else -> Unit
            }
        }
    }

    public fun computeTracks(width: Double, height: Double): SheetTrackGeometry {
        // Columns and rows are split independently; the starts are derived afterwards from the
        // sizes plus the gap.
        val columnSizes = distributeTracks(columns, width)
        val rowSizes = distributeTracks(rows, height)

        return SheetTrackGeometry(
            columnStarts = trackOffsets(columnSizes),
            columnSizes = columnSizes,
            rowStarts = trackOffsets(rowSizes),
            rowSizes = rowSizes,
        )
    }

    /**
     * Relative tracks add their pixels value here, not a share of any available space.
     */
    public fun totalWidth(): Double = totalSize(columns)
    public fun totalHeight(): Double = totalSize(rows)

    public fun resizeColumn(index: Int, shift: Double, geometry: SheetTrackGeometry) {
        // geometry should come from computeTracks on the current track list, so that its sizes
        // line up with the track indices.
        resizeTrack(columns, geometry.columnSizes, index, shift)
    }

    public fun resizeRow(index: Int, shift: Double, geometry: SheetTrackGeometry) {
        resizeTrack(rows, geometry.rowSizes, index, shift)
    }

    private fun resizeTrack(list: MutableList<SheetTrack>, sizes: DoubleArray, index: Int, shift: Double) {
        // index names the boundary between track index and index + 1, so the last track has no
        // boundary after it.
        require(index in 0 until list.size - 1) { "track boundary $index is outside 0..${list.size - 2}" }

        val before = list[index]
        val after = list[index + 1]

        val beforeSize = sizes[index]
        val afterSize = sizes[index + 1]
        // The shift is a signed move of the boundary. It is clamped so neither track drops
        // below its pixels minimum. For example, with sizes 120 and 80 and minimums 50 and 60, the
        // shift is clamped to -70..20.
        val delta = shift.coerceIn(-max(0.0, beforeSize - before.pixels), max(0.0, afterSize - after.pixels))

        // The pair's combined size is kept; only the boundary between the two tracks moves.
        val beforeSizeValue = beforeSize + delta
        val afterSizeValue = afterSize - delta

        val beforeFraction = before.size as? RelativeSize
        val afterFraction = after.size as? RelativeSize

        // When both tracks are relative, their combined weight is shared out again in proportion
        // to the new sizes, which leaves the other tracks' shares unchanged. Weights 1 and 1 with
        // sizes 120 and 80, shifted by 20, give 140 and 60, and so weights 1.4 and 0.6.
        if (beforeFraction != null && afterFraction != null) {
            val pairSize = beforeSizeValue + afterSizeValue
            // This guards the division below; a pair with no size keeps its weights.
            if (pairSize <= 0.0) return

            val beforeWeight = beforeFraction.value
            val afterWeight = afterFraction.value
            val weightSum = beforeWeight + afterWeight

            before.size = RelativeSize(weightSum * beforeSizeValue / pairSize)
            after.size = RelativeSize(weightSum * afterSizeValue / pairSize)
        } else {
            // When only one track is fixed, only that track gets a new pixel value. The relative
            // track keeps its weight and changes size on the next computeTracks.
            if (beforeFraction == null) before.size = FixedSize(beforeSizeValue)
            if (afterFraction == null) after.size = FixedSize(afterSizeValue)
        }
    }

    private fun distributeTracks(list: List<SheetTrack>, size: Double): DoubleArray {
        val sizes = DoubleArray(list.size)
        // The gaps are taken out first: n tracks have n - 1 gaps between them.
        var availableSize = size - gap * (list.size - 1)
        val relativeTracks = mutableListOf<Int>()

        list.forEachIndexed { index, track ->
            when (val trackSize = track.size) {
                is FixedSize -> {
                    sizes[index] = trackSize.value
                    availableSize -= trackSize.value
                }
                is RelativeSize -> relativeTracks.add(index)
            }
        }

        // Fixed tracks larger than the space would leave a negative remainder; relative tracks
        // then share 0.
        availableSize = max(0.0, availableSize)

        // Each pass either breaks or removes at least one index, so the loop ends.
        while (relativeTracks.isNotEmpty()) {
            val totalRelative = relativeTracks.sumOf { (list[it].size as RelativeSize).value }
            // When the weights sum to 0 or less, no proportional split exists, so each relative
            // track gets its pixels value.
            if (totalRelative <= 0.0) {
                relativeTracks.forEach { index -> sizes[index] = list[index].pixels }
                break
            }

            // Tracks whose proportional share falls below their pixels are pinned at pixels, and
            // the rest are split again. With 300 available, weights 1, 1, 1 and pixels 120, 0, 0,
            // the shares are 100 each. The first track is pinned at 120, and the other two split
            // 180 into 90 and 90.
            val belowMinimum = relativeTracks.filter { index ->
                val size = availableSize * (list[index].size as RelativeSize).value / totalRelative
                size < list[index].pixels
            }

            if (belowMinimum.isEmpty()) {
                relativeTracks.forEach { index ->
                    sizes[index] = availableSize * (list[index].size as RelativeSize).value / totalRelative
                }
                break
            }

            belowMinimum.forEach { index ->
                sizes[index] = list[index].pixels
                availableSize -= list[index].pixels
            }
            // Pinned tracks can use up more than the space left, so the sizes can add up to more
            // than size.
            availableSize = max(0.0, availableSize)
            relativeTracks.removeAll(belowMinimum)
        }

        return sizes
    }

    private fun averageWeight(list: List<SheetTrack>): Double {
        // Fixed tracks are ignored: relative weights 1 and 3 give 2, and a grid with no relative
        // tracks gives 1.0.
        val weights = list.mapNotNull { (it.size as? RelativeSize)?.value }
        return if (weights.isEmpty()) 1.0 else weights.sum() / weights.size
    }

    private fun trackOffsets(sizes: DoubleArray): DoubleArray {
        val offsets = DoubleArray(sizes.size)
        var position = 0.0

        sizes.forEachIndexed { index, size ->
            offsets[index] = position
            // Each start is the previous start plus that track's size and one gap: sizes 100 and
            // 50 with gap 10 give starts 0 and 110.
            position += size + gap
        }

        return offsets
    }

    private fun totalSize(list: List<SheetTrack>): Double {
        var total = gap * (list.size - 1)
        list.forEach { track ->
            total += when (val trackSize = track.size) {
                is FixedSize -> trackSize.value
                is RelativeSize -> track.pixels
            }
        }
        return total
    }

    private fun requireRegion(region: CellSpec) {
        // Membership is checked with the list's contains, before a method changes or removes the
        // region.
        require(region in regions) {
            "region ${region.name} is not part of this grid"
        }
    }

    private fun validateRegion(name: String, row: Int, col: Int, height: Int, width: Int) {
        // Only spans and bounds are checked here; overlaps are checked separately in init.
        require(height >= 1 && width >= 1) {
            "region $name needs spans of at least 1, got ${height}x$width"
        }
        require(row >= 0 && col >= 0 && row + height <= rows.size && col + width <= columns.size) {
            "region $name lies outside the ${rows.size}x${columns.size} grid"
        }
    }
}
