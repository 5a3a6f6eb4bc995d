/*
 * Lays out the depicts of one diagram as fixed-width boxes and prints SVG markup for them to a
 * PrintWriter. write calls layout to place the boxes and sizes the canvas from their extents. It
 * then prints the header, the style when needed, every relation line and finally every box. A
 * caller can pass the same assetsDone set to several writers that target one page.
 */
package unnamed

import com.alravia.dbschema.diagram.model.Depict
import com.alravia.dbschema.schema.Column
import com.alravia.dbschema.schema.Diagram
import com.alravia.dbschema.schema.Expose
import com.alravia.dbschema.sys.action.EscapeChars
import java.io.PrintWriter

/**
 * Writes one diagram as SVG: a box per depict with its name and columns, and a line per foreign
 * key between the boxes. Standalone output is a whole SVG file; otherwise an inline `<svg>` whose
 * ids start with [idPrefix]. Every depict group has the id `idPrefix + "depict_" + nameWithSchemaName`
 * (the page script finds it there); a column carries its comment as a hover `<title>`.
 */
class SvgDiagramWriter @JvmOverloads constructor(
    private val expose: Expose,
    private val diagram: Diagram,
    private val writer: PrintWriter,
    private val title: String,
    private val standalone: Boolean = true,
    private val idPrefix: String = "",
    private val assetsDone: MutableSet<Any> = HashSet(),
) {
    /**
     * Height is 22 for the head, 16 per column and 6 padding. For example, 3 columns give 22 + 48
     * + 6 = 76.
     */
    private class Box(val depict: Depict, val x: Double, val y: Double, val columns: List<Column>) {
        val height get() = HEAD + columns.size * ROW + 6
    }

    fun write() {
        val boxes = layout()
        // The canvas reaches the right-most and lowest box edge plus a 20-pixel margin. With no
        // depicts, both sizes are just 20.
        val width = (boxes.values.maxOfOrNull { it.x + WIDTH } ?: 0.0) + MARGIN
        val height = (boxes.values.maxOfOrNull { it.y + it.height } ?: 0.0) + MARGIN
        if (standalone) {
            writer.println("<?xml version='1.0' encoding='UTF-8'?>")
        }
        writer.printf("<svg xmlns='http://www.w3.org/2000/svg' class='diagram' width='%.0f' height='%.0f' viewBox='0 0 %.0f %.0f'>\n", width, height, width, height)
        writer.printf("<title>%s - %s</title>\n", EscapeChars.forHtml(title), EscapeChars.forHtml(diagram.name))
        // In a page the style goes out once, with the first diagram.
        if (standalone || assetsDone.add(STYLE_KEY)) {
            writer.println("<style>.dg-box{fill:#fff;stroke:#5b6b7f}.dg-head{fill:#dfe7f1;stroke:#5b6b7f}" +
                ".dg-name{font:bold 12px sans-serif}.dg-col{font:11px sans-serif}.dg-type{font:11px sans-serif;fill:#777}" +
                ".dg-pk{font-weight:bold}.dg-line{stroke:#5b6b7f;fill:none}.dg-line.virtual{stroke-dasharray:4 3}" +
                ".highlight .dg-box,.highlight .dg-head{stroke:#e0700b;stroke-width:3}</style>")
        }
        // Lines go out before boxes, so the box rectangles paint over the line ends, which sit at
        // box centres. A relation whose target entity has no box here is skipped.
        for (box in boxes.values) {
            for (fk in box.depict.entity.relations) {
                val target = boxes[fk.targetEntity] ?: continue
                writeLine(box, target, fk.isVirtual)
            }
        }
        for (box in boxes.values) {
            writeBox(box)
        }
        writer.println("</svg>")
        writer.flush()
    }

    /** The depicts at their places; depicts not yet placed (all at 0,0) go into a grid. */
    private fun layout(): Map<Entity, Box> {
        val depicts = diagram.depicts
        // The grid is used only when every depict sits at 0,0. If any one depict is placed, all of
        // them keep their stored positions, including those still at 0,0.
        val placed = depicts.any { it.x != 0.0 || it.y != 0.0 }
        // Keyed by entity in diagram order, so a later depict of the same entity replaces the
        // earlier box.
        val boxes = LinkedHashMap<Entity, Box>()
        var rowTop = MARGIN
        var rowHeight = 0.0
        for ((i, depict) in depicts.withIndex()) {
            // An empty visibleAttributes list means every attribute is shown.
            val columns = depict.entity.attributes.filter { depict.visibleAttributes.isEmpty() || depict.visibleAttributes.contains(it) }
            if (placed) {
                boxes[depict.entity] = Box(depict, depict.x + MARGIN, depict.y + MARGIN, columns)
            } else {
                // With 4 boxes per row, depict 4 starts a new row at the previous rowTop plus that
                // row's tallest box plus 60. Its x is 20, and depict 5 gets 20 + 280 = 300.
                if (i > 0 && i % PER_ROW == 0) {
                    rowTop += rowHeight + GAP
                    rowHeight = 0.0
                }
                val box = Box(depict, MARGIN + (i % PER_ROW) * (WIDTH + GAP), rowTop, columns)
                rowHeight = maxOf(rowHeight, box.height)
                boxes[depict.entity] = box
            }
        }
        return boxes
    }

    private fun writeLine(from: Box, to: Box, virtual: Boolean) {
        // Each line joins the centres of the two boxes.
        val x1 = from.x + WIDTH / 2
        val y1 = from.y + from.height / 2
        val x2 = to.x + WIDTH / 2
        val y2 = to.y + to.height / 2
        writer.printf("<path class='dg-line%s' d='M%.1f %.1fL%.1f %.1f'/>\n", if (virtual) " virtual" else "", x1, y1, x2, y2)
    }

    private fun writeBox(box: Box) {
        val entity = box.depict.entity
        val name = if (diagram.isShowSchemaName) entity.nameWithSchemaName else entity.name
        // The id always uses the schema-qualified name, whatever name is displayed.
        writer.printf("<g id='%s'>", EscapeChars.forHtml(idPrefix + "depict_" + entity.nameWithSchemaName))
        writer.printf("<rect class='dg-box' x='%.1f' y='%.1f' width='%.0f' height='%.0f' rx='3'/>", box.x, box.y, WIDTH, box.height)
        writer.printf("<rect class='dg-head' x='%.1f' y='%.1f' width='%.0f' height='%.0f' rx='3'/>", box.x, box.y, WIDTH, HEAD)
        writer.printf("<text class='dg-name' x='%.1f' y='%.1f'>%s</text>\n", box.x + 6, box.y + 15, EscapeChars.forHtml(name))
        // The first column's baseline is 22 + 16 - 4 = 34 below the box top, inside its 16-pixel
        // row.
        var y = box.y + HEAD + ROW - 4
        for (column in box.columns) {
            // Columns for which hasMarker(1) holds get the extra dg-pk class, which the style
            // renders bold.
            writer.printf("<text class='dg-col%s' x='%.1f' y='%.1f'>", if (column.hasMarker(1)) " dg-pk" else "", box.x + 6, y)
            if (!column.comment.isNullOrBlank()) {
                writer.printf("<title>%s</title>", EscapeChars.forHtml(column.comment))
            }
            // The type starts 10 pixels right of the box middle, which is 120 from the box's left
            // edge.
            writer.printf("%s<tspan class='dg-type' x='%.1f'>%s</tspan></text>\n", EscapeChars.forHtml(column.name), box.x + WIDTH / 2 + 10,
                EscapeChars.forHtml(column.getTypeString(ColumnTypeFormat.documentation)))
            y += ROW
        }
        writer.println("</g>")
    }

    private companion object {
        const val WIDTH = 220.0
        const val HEAD = 22.0
        const val ROW = 16.0
        const val GAP = 60.0
        const val MARGIN = 20.0
        const val PER_ROW = 4
        const val STYLE_KEY = "svg-style"
    }
}
