/*
 * Checks the HTML5 documentation writer end to end. A small project with two tables, a primary
 * key, a unique index, a foreign key and one diagram is built in memory. Each test writes it to a
 * page under target/test-home/docs and searches the page text for expected fragments. The tests
 * cover the escaping of names and comments, and the diagram going either inline or into a separate
 * SVG file in a folder named after the page. They also cover the key and relation icons picked
 * from column marker bits, and the options dialog that drives the same writer.
 */
package com.alravia.dbschema.project.html

import com.alravia.dbschema.schema.Expose
import com.alravia.dbschema.schema.IndexType
import com.alravia.dbschema.schema.Project
import com.alravia.dbschema.sys.action.EscapeChars
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.time.LocalDate

class HTML5WriterTest {
    /**
     * Output folder shared by all tests, created when the test instance is built; each test writes
     * under its own file name in it.
     */
    private val dir = File("target/test-home/docs").apply { mkdirs() }

    /**
     * Builds a fresh fixture for each test. Its project name, table name and comments hold <, >, &
     * and an apostrophe. The escaping assertions look for these in titles, headings, element ids
     * and a script string.
     */
    private fun project(): Project {
        val project = Project("Shop <1>", "PostgreSQL")
        val schema = project.createSchema("public")
        val customers = schema.createTable("customers")
        val id = customers.createColumn("id", "integer")
        id.isMandatory = true
        // The id column is both mandatory and in the primary key; the marker test expects its row
        // to show the pk and nn icons.
        customers.createIndex("pk_customers", IndexType.PRIMARY_KEY).columns.add(id)
        val mail = customers.createColumn("mail", "text")
        customers.createIndex("uq_mail", IndexType.UNIQUE_INDEX).columns.add(mail)
        val orders = schema.createTable("o'rders")
        orders.comment = "Orders <b>placed</b> & paid"
        val oid = orders.createColumn("id", "integer")
        orders.createIndex("pk_orders", IndexType.PRIMARY_KEY).columns.add(oid)
        val customer = orders.createColumn("customer_id", "integer")
        customer.comment = "who <ordered>"
        // Pairs customer_id with customers.id; the marker test expects customer_id to carry marker
        // 32 afterwards.
        orders.createForeignKey("fk_customer", customers).addColumns(customer, id)
        // Both tables go on one diagram named Main, which becomes the file name Main.svg when the
        // SVG is written separately.
        val diagram = project.createDiagram("Main")
        diagram.attach(customers)
        diagram.attach(orders)
        return project
    }

    @Test
    fun pageAndSeparateSvgAreWrittenFromAProject() {
        val file = File(dir, "shop.html")
        val expose = Expose.of(project(), file)
        // With separateSVGFile on, the diagram goes to shop/Main.svg, in a folder named after the
        // page's base name, and the page refers to it by a data attribute.
        expose.set("separateSVGFile", true)
        // A fixed date is passed so the generated footer text can be compared exactly.
        HTML5Writer(expose, LocalDate.of(2026, 12, 16)).generate()
        val html = file.readText()
        assertTrue(html.contains("<title>Shop &lt;1&gt;</title>"), "escaped title")
        assertTrue(html.contains("<symbol id='ic-table'"), "icons inlined")
        assertTrue(html.contains("function search("), "script appended")
        assertTrue(html.contains("generated 16 Dec 2026"))
        // The fixture's two tables are counted in the page summary.
        assertTrue(html.contains("2 tables"))
        val svg = File(dir, "shop/Main.svg")
        assertTrue(svg.isFile, "separate SVG file")
        assertTrue(html.contains("data='shop/Main.svg'"))
        // Diagram element ids are depict_ followed by schema.table.
        assertTrue(svg.readText().contains("id='depict_public.customers'"))
    }

    @Test
    fun namesAndCommentsAreEscapedAndIdsMatchTheInlineSvg() {
        val file = File(dir, "inline.html")
        // Without the option the diagram is inlined into the page itself.
        HTML5Writer(Expose.of(project(), file)).generate()
        val html = file.readText()
        assertTrue(html.contains("Orders &lt;b&gt;placed&lt;/b&gt; &amp; paid"))
        assertFalse(html.contains("<b>placed</b>"))
        assertTrue(html.contains("who &lt;ordered&gt;"))
        assertTrue(html.contains("<h3>o&#39;rders</h3>"))
        // the script string keeps its quote escaped, and the inline svg holds the element it names
        assertTrue(html.contains("showInDiagram('layout1','l1-depict_public.o\\&#39;rders')"))
        assertTrue(html.contains("<g id='l1-depict_public.o&#39;rders'>"))
        assertTrue(html.contains("<title>who &lt;ordered&gt;</title>"))
        // The diagram stylesheet starting with .dg-box must appear exactly once in the page.
        assertEquals(1, Regex("<style>\\.dg-box").findAll(html).count())
        // URL escaping of the same name turns the apostrophe into %27, unlike the HTML entity
        // forms above.
        assertEquals(EscapeChars.forURL("public.o'rders"), "public.o%27rders")
    }

    @Test
    fun markerBitsChooseOneKeyIconAndOneRelationIcon() {
        val project = project()
        val customers = project.getSchema("public").getTable("customers")
        val orders = project.getSchema("public").getTable("o'rders")
        val id = customers.getAttribute("id")
        // Marker bits as the model sets them: the primary key column has 1, 4 and 64 but not 8 or
        // 32.
        assertTrue(id.hasMarker(1) && id.hasMarker(4) && !id.hasMarker(8) && id.hasMarker(64) && !id.hasMarker(32))
        assertTrue(customers.getAttribute("mail").hasMarker(8))
        assertTrue(orders.getAttribute("customer_id").hasMarker(32))
        val file = File(dir, "markers.html")
        HTML5Writer(Expose.of(project, file)).generate()
        val html = file.readText()
        // Text from the id column's row id up to the end of that row, where the NOT NULL text is
        // expected.
        val idRow = html.substringAfter("id='public.customers.id'").substringBefore("</tr>")
        // Looks back from the id for the last <tr> before it, so flags holds only what precedes
        // the id attribute within that row, where the icon references sit.
        val flags = html.substring(html.lastIndexOf("<tr>", html.indexOf("id='public.customers.id'")), html.indexOf("id='public.customers.id'"))
        // One key icon (pk, not idx), the ref relation icon and the nn icon; flags is the failure
        // message.
        assertTrue(flags.contains("#pk") && !flags.contains("#idx") && flags.contains("#ref") && flags.contains("#nn"), flags)
        assertTrue(idRow.contains("NOT NULL"))
    }

    /** The options dialog of File › Generate HTML5 documentation...: its SVG box decides the SVG folder beside the page. */
    @Test
    fun theOptionsDialogDecidesTheSvgFolder() = unnamed.FxTest.run {
        val workspace = unnamed.ConnectorWorkspace(project(), null)
        // Runs the dialog twice, ticked and unticked, each into its own page, so both the presence
        // of chosen-true/Main.svg and the absence of chosen-false/Main.svg are checked.
        for (svg in listOf(true, false)) {
            val dialog = unnamed.DocumentationDialog(workspace)
            // Each new dialog starts with the box unticked, even after the first pass ticked it.
            assertFalse(dialog.checkBoxes.getValue("separateSVGFile").isSelected)
            dialog.checkBoxes.getValue("separateSVGFile").isSelected = svg
            dialog.titleField.text = "Shop docs"
            val file = File(dir, "chosen-$svg.html")
            dialog.write(file)
            assertEquals(svg, File(dir, "chosen-$svg/Main.svg").isFile)
            assertTrue(file.readText().contains("<title>Shop docs</title>"))
        }
        // Hides the workspace's stage once both pages are written.
        workspace.stage.hide()
    }
}
