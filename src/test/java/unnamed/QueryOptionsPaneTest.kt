/*
 * Tests the options pane that turns option switches into SQL text, and its use for table options
 * in the connector workspace. The pane is built from a QueryModel of OptionModel rows and shows
 * one toggle switch per option. getText joins the text of the selected options, setText flags text
 * the options cannot reproduce as hand-written, and a preview shows a template filled around them.
 * JavaFX work runs through FxTest.run, and the last test polls from the test thread for dialogs
 * that the FX thread opens.
 */
package unnamed

import javafx.scene.Scene
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.Pane
import org.controlsfx.control.ToggleSwitch
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class QueryOptionsPaneTest {
    /** Options switched on give the SQL preview; a value typed into a row shows in it; hand-written text is flagged. */
    @Test
    fun optionsGiveTheSqlPreview() = FxTest.run {
        // The value placeholder in the template is filled with the row's value, here InnoDB, and
        // later with whatever is typed into the row's text field.
        val engine = OptionModel("ENGINE", "ENGINE = \${value}", value = "InnoDB")
        val compressed = OptionModel("COMPRESSED", "ROW_FORMAT = COMPRESSED")
        // The heading list holds "Storage" twice, yet the pane shows a single "Storage" label.
        val model = QueryModel(OptionModel("options", children = listOf(engine, compressed)), listOf(null, TextBlock("Storage"), TextBlock("Storage")))
        val pane = QueryOptionsPane(Scene(Pane()), model, null)
        // applyCss and layout create the controls' skins, which the style-class lookups below
        // search through.
        Scene(pane).also { pane.applyCss(); pane.layout() }
        val switches = pane.lookupAll(".toggle-switch").filterIsInstance<ToggleSwitch>()
        assertEquals(2, switches.size)
        assertEquals(1, pane.lookupAll(".form-label").filterIsInstance<Label>().count { it.text == "Storage" })

        // The selected options are joined one per line, in model order.
        switches[0].isSelected = true
        switches[1].isSelected = true
        assertEquals("ENGINE = InnoDB\nROW_FORMAT = COMPRESSED", pane.getText())
        (switches[0].parent as javafx.scene.layout.HBox).children.filterIsInstance<TextField>().single().text = "MyISAM"
        assertEquals("ENGINE = MyISAM\nROW_FORMAT = COMPRESSED", pane.getText())
        // The first form label counts the selected options.
        assertEquals("2 options selected", (pane.lookup(".form-label") as Label).text)

        val handWritten = pane.lookup("#handWritten")!!
        // Text the options can produce is recognised regardless of case and spacing, so it is not
        // flagged.
        pane.setText("engine = myisam  row_format = compressed")
        assertFalse(handWritten.isVisible)
        pane.setText("PARTITION BY HASH (id)")
        assertTrue(handWritten.isVisible)

        // The preview fills in the table name and shows the body as an ellipsis; the options and
        // comment parts add nothing visible here.
        pane.setTemplate("CREATE TABLE \${table} (\${body}) \${options} \${comment}", "t")
        assertEquals("CREATE TABLE t ( … )", pane.lookupAll(".text-muted").filterIsInstance<Label>().first { it.text.startsWith("CREATE") }.text)
    }

    /** Radio rows of one group exclude each other, and a row's controls work only while its radio is on. */
    @Test
    fun groupedRowsAreExclusive() = FxTest.run {
        // Rows that share an OptionGroup get radio buttons instead of switches, so selecting one
        // row deselects the other.
        val group = OptionGroup()
        val fixed = OptionModel("FIXED", "ROW_FORMAT = FIXED", group)
        val sized = OptionModel("SIZED", "KEY_BLOCK_SIZE = \${value}", group, children = listOf(OptionModel("PACKED")))
        val scene = Scene(Pane())
        // Each row box holds its radio first and the row's own controls second.
        val rows = listOf(fixed, sized).map { OptionFactory.createNode(scene, it) as OptionRowBox }
        val radios = rows.map { it.children[0] as javafx.scene.control.RadioButton }
        radios[1].isSelected = true
        assertTrue(sized.isSelected())
        // Only the selected row's controls are enabled.
        assertFalse(rows[1].children[1].isDisable)
        // Selecting the other radio clears sized and disables its controls again.
        radios[0].isSelected = true
        assertFalse(sized.isSelected())
        assertTrue(rows[1].children[1].isDisable)
        // With no placeholder in its template, the row's text is the template itself.
        assertEquals("ROW_FORMAT = FIXED", fixed.text())
    }

    /** The editor's table options: the DBMS's option list over the table's own text, and the CREATE TABLE around them. */
    @Test
    fun tableOptionsComeFromTheDbms() = FxTest.run {
        // A PostgreSQL project: the switches offered come from that DBMS's option list, in the
        // order checked below.
        val project = com.alravia.dbschema.schema.Project("p", "PostgreSQL")
        val table = project.createSchema("public").createTable("orders")
        val pane = ConnectorWorkspace(project, null).tableOptionsPane(table)
        Scene(pane).also { pane.applyCss(); pane.layout() }
        val switches = pane.lookupAll(".toggle-switch").filterIsInstance<ToggleSwitch>()
        assertEquals(listOf("PARTITION BY", "FILLFACTOR", "TABLESPACE"), switches.map { it.text })
        switches[1].isSelected = true
        (switches[1].parent as javafx.scene.layout.HBox).children.filterIsInstance<TextField>().single().text = "70"
        // FILLFACTOR with the value 70 produces the WITH clause.
        assertEquals("WITH ( fillfactor = 70 )", pane.getText())
        // The preview wraps the options in a CREATE TABLE for the table; the table has no columns
        // here, so the body shows empty.
        assertTrue(pane.lookupAll(".text-muted").filterIsInstance<Label>().any { it.text == "CREATE TABLE orders ( )" })

        // Stored text that the pane cannot match to its switches shows the hand-written flag in a
        // newly built pane.
        table.options = "TABLESPACE fast"
        val again = ConnectorWorkspace(project, null).tableOptionsPane(table)
        Scene(again).also { again.applyCss() }
        assertTrue(again.lookup("#handWritten")!!.isVisible)
    }

    /** File › Table options...: the table is picked, an option chosen with OK; it comes back chosen, also from the project file. */
    @Test
    fun chosenTableOptionsComeBack() {
        val project = com.alravia.dbschema.schema.Project("p", "PostgreSQL")
        val table = project.createSchema("public").createTable("orders")
        // Only the construction runs on the FX thread; the rest of the test stays on the test
        // thread so it can wait for dialogs.
        val workspace = FxTest.run { ConnectorWorkspace(project, null) }
        // The action is queued on the FX thread, so this thread stays free to find and press the
        // dialogs it opens.
        javafx.application.Platform.runLater { workspace.dialogHelper().invokeAction("tableOptions") }
        // Polls the open windows up to 200 times, 50 ms apart (about ten seconds), for a dialog
        // pane that passes test; the !! fails the test when none appears.
        fun okOf(test: (javafx.scene.control.DialogPane) -> Boolean): javafx.scene.control.DialogPane {
            var pane: javafx.scene.control.DialogPane? = null
            repeat(200) { if (pane == null) { pane = FxTest.run { javafx.stage.Window.getWindows().mapNotNull { it.scene?.root as? javafx.scene.control.DialogPane }.firstOrNull(test) }; Thread.sleep(50) } }
            return pane!!
        }
        val chooser = okOf { it.headerText == "Choose the table whose options to edit" }
        // The project has only the one table, orders.
        FxTest.run { (chooser.lookupButton(javafx.scene.control.ButtonType.OK) as javafx.scene.control.Button).fire() }
        val dialog = okOf { it.content is QueryOptionsPane }
        FxTest.run {
            // Index 1 is FILLFACTOR, as the order checked in the previous test shows.
            val fillfactor = dialog.lookupAll(".toggle-switch").filterIsInstance<ToggleSwitch>()[1].also { it.isSelected = true }
            (fillfactor.parent as javafx.scene.layout.HBox).children.filterIsInstance<TextField>().single().text = "70"
            (dialog.lookupButton(javafx.scene.control.ButtonType.OK) as javafx.scene.control.Button).fire()
        }
        // The options may be stored after fire returns, so the test polls up to 100 times, 50 ms
        // apart.
        repeat(100) { if (table.options == null) Thread.sleep(50) }
        assertEquals("WITH ( fillfactor = 70 )", table.options)
        // Writing the project to XML and parsing it back checks that the chosen options survive
        // the project file.
        val loaded = com.alravia.dbschema.schema.store.ProjectLoader().parse(com.alravia.dbschema.schema.store.ProjectWriter(project).toXml().byteInputStream())
        // The live project and the reloaded one must both reopen with only FILLFACTOR on, its
        // value 70, and no hand-written flag.
        for (reopened in listOf(project, loaded)) FxTest.run {
            val pane = workspace.tableOptionsPane(reopened.getSchema("public").getTable("orders"))
            Scene(pane).also { pane.applyCss() }
            val switches = pane.lookupAll(".toggle-switch").filterIsInstance<ToggleSwitch>()
            assertEquals(listOf(false, true, false), switches.map { it.isSelected })
            assertEquals("70", (switches[1].parent as javafx.scene.layout.HBox).children.filterIsInstance<TextField>().single().text)
            assertFalse(pane.lookup("#handWritten")!!.isVisible)
        }
        // Hides the workspace's window so it does not stay open into later tests.
        FxTest.run { workspace.stage.hide() }
    }
}
