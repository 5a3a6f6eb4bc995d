/*
 * Parses DDL for two tables, one referencing the other, attaches every table to a diagram and
 * arranges it, then checks that DiagramPreviewPane draws one shape per table and one line for the
 * foreign key, stays read-only in the Center dock group, and leaves a table in place when its
 * header is dragged.
 */
package unnamed

import com.alravia.dbschema.schema.Project
import com.alravia.dbschema.sql.parser.DDLParser
import javafx.scene.input.MouseEvent
import javafx.scene.shape.Line
import javafx.scene.text.Text
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DiagramPreviewTest {
    /** The preview path of an AI answer: parsed DDL, a diagram arranged, drawn read-only in a dock pane. */
    @Test
    fun previewShowsBoxesAndLinesAndIgnoresDrags() = FxTest.run {
        val project = Project("Clipboard", "PostgreSQL")
        val parser = DDLParser(project)
        parser.splitAndParse("CREATE TABLE customer (id int PRIMARY KEY, name varchar(40));\n" +
            "CREATE TABLE orders (id int PRIMARY KEY, customer_id int REFERENCES customer(id));")
        // The REFERENCES clause becomes a foreign key only after this step, which the line and the
        // description checks depend on.
        parser.generateForeignKeys()
        val diagram = project.createDiagram("Preview")
        for (schema in project.schemas) for (table in schema.tables) diagram.attach(table)
        diagram.autoArrange(DiagramAction.SIMPLE)
        val pane = DiagramPreviewPane(diagram)

        assertEquals(2, pane.shapes.size)
        // The line sits two levels down: the pane's children are Groups, and Groups inside them
        // hold the Line nodes.
        assertEquals(1, pane.childrenUnmodifiable.flatMap { (it as javafx.scene.Group).children }.filterIsInstance<javafx.scene.Group>()
            .flatMap { it.children }.filterIsInstance<Line>().size)
        val orders = diagram.depicts.first { it.entity.name == "orders" }
        val fkColumn = orders.entity.attributes.first { it.name == "customer_id" }
        // The description of customer_id begins with the referenced table and column.
        assertTrue(AttributeDescriber.foreignKeyDescription(fkColumn, false)!!.startsWith("References customer(id)"))
        assertEquals(InteractionMode.READ_ONLY, pane.getInteractionMode())
        assertFalse(pane.isEditable())
        assertEquals("Center", pane.getDockGroup())

        val shape = pane.getShape(orders)
        val before = orders.x to orders.y
        val header = shape.children.filterIsInstance<Text>().first()
        // A press at 5,5 and a drag to 80,90 on the header text would move an editable shape.
        FxTest.mouse(header, MouseEvent.MOUSE_PRESSED, 5.0, 5.0)
        FxTest.mouse(header, MouseEvent.MOUSE_DRAGGED, 80.0, 90.0)
        // The entity keeps its x and y, so the drag changed nothing.
        assertEquals(before, orders.x to orders.y)
    }
}
