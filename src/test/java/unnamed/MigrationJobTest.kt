/*
 * Drives the migrations dialog from start to finish and checks the parts it relies on. The first
 * test writes SQL files into a temporary folder and opens the dialog from a ConnectorWorkspace on
 * the JavaFX thread. It polls until the pane appears, then compares the folder with a design
 * Project and writes the next file. The second test checks SyncPair commit scripts for schema
 * comments and that they parse back into the same model. The third checks how MigrationText orders
 * version strings and finds the next one.
 */
package unnamed

import com.alravia.dbschema.dbms.sync.engine.nodes.SyncPair
import com.alravia.dbschema.dbms.sync.engine.nodes.SyncSide
import com.alravia.dbschema.schema.Project
import com.alravia.dbschema.sql.parser.DDLParser
import java.nio.file.Files
import java.nio.file.Path
import javafx.application.Platform
import javafx.scene.control.Button
import javafx.scene.control.DialogPane
import javafx.scene.control.ListView
import javafx.scene.control.TextField
import javafx.stage.Window
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** A migrations folder replayed into a model, compared with the design model, and the next versioned file named. */
class MigrationJobTest {
    @TempDir
    lateinit var folder: Path

    /**
     * Runs probe on the FX thread every 50 ms, up to 300 times or about 15 seconds, and returns
     * its first non-null result.
     */
    private fun <T> waitFor(probe: () -> T?): T {
        for (i in 1..300) { FxTest.run(probe)?.let { return it }; Thread.sleep(50) }
        throw AssertionError("timed out")
    }

    @Test
    fun theDialogComparesTheFolderWithTheModelAndWritesTheNextMigration() {
        Files.writeString(folder.resolve("V1__customers.sql"), "CREATE TABLE customers (id int PRIMARY KEY, name varchar(40));")
        // V10 holds a line that is not SQL, so parsing must report it while the CREATE before it
        // still counts.
        Files.writeString(folder.resolve("V10__orders.sql"), "CREATE TABLE orders (id int PRIMARY KEY);\nTHIS IS NOT SQL;")
        Files.writeString(folder.resolve("V2__email.sql"), "ALTER TABLE customers ADD COLUMN email varchar(100);")
        // A file that is not a migration is still listed, after the versioned ones.
        Files.writeString(folder.resolve("README.md"), "notes")
        val design = Project("shop", "PostgreSQL")
        DDLParser(design).splitAndParse("CREATE TABLE customers (id int PRIMARY KEY, name varchar(40), email varchar(100));\n" +
            "CREATE TABLE orders (id int PRIMARY KEY, note varchar(20));")
        // Replaying V1, V2 and V10 gives everything in the design except orders.note, so that
        // column is the only difference expected.
        design.migrationFolder = folder.toString()

        val workspace = FxTest.run { ConnectorWorkspace(design, null) }
        // Opened through runLater and found afterwards by polling the open windows for a
        // DialogPane that holds a compareSource node.
        Platform.runLater { workspace.migrations() }
        val pane = waitFor { Window.getWindows().mapNotNull { it.scene?.root as? DialogPane }.firstOrNull { it.lookup("#compareSource") != null } }
        val write = FxTest.run {
            val files = pane.lookupAll(".list-view").filterIsInstance<ListView<*>>().first { it.items.firstOrNull() == HeaderEntry }.items
            // Files sort by numeric version, so V10 comes after V2, and the proposed version is
            // 11, one past the highest.
            assertEquals(listOf("V1__customers.sql", "V2__email.sql", "V10__orders.sql", "README.md"), files.filterIsInstance<FileEntry>().map { it.migration().fileName() })
            assertEquals("11", (pane.lookup("#versionField") as TextField).text)
            assertTrue(pane.lookupAll(".combo-box").filterIsInstance<javafx.scene.control.ComboBox<String>>().single { it.isEditable }.cellFactory.call(null) is TruncatingListCell)
            (pane.lookup("#descriptionField") as TextField).text = "order note"
            (pane.lookup("#compareSource") as Button).fire()
            pane.buttonTypes.map { pane.lookupButton(it) as Button }.first { it.text == "Write Migration File" }
        }
        // Waits until the comparison leaves the write button enabled before firing it.
        waitFor { if (write.isDisabled) null else true }
        assertTrue(FxTest.run { (pane.lookup("#showParseReport") as Button).isVisible }, "the unparsed statement of V10 is reported")
        FxTest.run { write.fire() }
        // The new file is named V, the version, two underscores and the description with its space
        // turned into an underscore; it holds only the missing column.
        assertEquals("ALTER TABLE public.orders ADD COLUMN note varchar(20);", Files.readString(folder.resolve("V11__order_note.sql")).trim())
        // Hides the dialog's window and closes the workspace stage so that no window outlives the
        // test.
        FxTest.run { Window.getWindows().filter { it.scene?.root === pane }.forEach { it.hide() }; workspace.stage.close() }
    }

    /** A migration from an empty folder leaves PostgreSQL's public schema to the database; a schema comment changes by a comment statement, which the folder reads back. */
    @Test
    fun schemaCommentsAndTheDefaultSchema() {
        val design = Project("shop", "PostgreSQL").also { DDLParser(it).splitAndParse("CREATE TABLE customers (id int PRIMARY KEY);") }
        design.getSchema("public").comment = "the shop"
        // Builds a pair of from and to and generates the commit script for the right side, to.
        fun script(from: Project, to: Project) = SyncPair(from, to).generateCommitScript(to.dbId, null, SyncSide.right).toString()
        val fromEmpty = script(Project("empty", "PostgreSQL"), design)
        // Starting from an empty model, the public schema is not created, but its comment and the
        // table are.
        assertTrue("CREATE SCHEMA" !in fromEmpty && "COMMENT ON SCHEMA public IS 'the shop'" in fromEmpty && "CREATE TABLE public.customers" in fromEmpty, fromEmpty)
        val uncommented = Project("shop", "PostgreSQL").also { DDLParser(it).splitAndParse("CREATE TABLE customers (id int PRIMARY KEY);") }
        // When only the comment differs, the script is just the comment statement.
        assertEquals("COMMENT ON SCHEMA public IS 'the shop';", script(uncommented, design).trim())
        val maria = Project("shop", "MariaDb").also { it.createSchema("shop").comment = "the shop" }
        // For MariaDb, the schema comment lives on the database, so it changes through ALTER
        // DATABASE.
        assertEquals("ALTER DATABASE shop COMMENT 'the shop';", script(Project("shop", "MariaDb").also { it.createSchema("shop") }, maria).trim())
        // a folder holding those statements replays into the same model: no new version
        assertEquals("", script(Project("folder", "PostgreSQL").also { DDLParser(it).splitAndParse(fromEmpty) }, design).trim())
        // Replaying the generated statements into a fresh model must leave no difference for
        // either dialect, so no new version would be written.
        assertEquals("", script(Project("folder", "MariaDb").also { DDLParser(it).splitAndParse("ALTER DATABASE shop COMMENT 'the shop';") }, maria).trim())
        val mariaFromEmpty = script(Project("empty", "MariaDb"), maria)
        // Every statement of the MariaDb script from empty must parse; the script is shown in the
        // failure message otherwise.
        assertEquals(listOf<String>(), DDLParser(Project("folder", "MariaDb")).apply { splitAndParse(mariaFromEmpty) }.unparsedStatements, mariaFromEmpty)
    }

    @Test
    fun versionsCountNumericallyAndKeepTheirPadding() {
        // Wraps names in MigrationFile entries with their parsed versions, the form nextVersion
        // reads.
        fun next(vararg names: String) = MigrationText.nextVersion(names.map { MigrationFile(Path.of(it), MigrationText.versionOf(it)) })
        // No files gives 1. The last part increases by one and keeps its zero padding and
        // separator, so 009 becomes 010, 1.9 becomes 1.10 and 2_0 becomes 2_1. A U prefix has no
        // version.
        assertEquals("1", next())
        assertEquals("010", next("V009__a.sql"))
        assertEquals("1.10", next("V1.9__a.sql"))
        assertEquals("2_1", next("V2_0__a.sql"))
        assertEquals(null, MigrationText.versionOf("U1__undo.sql"))
        // Parts compare as numbers, so 1.10 sorts after 1.9.
        assertTrue(MigrationText.compareVersions("1.10", "1.9") > 0)
    }
}
