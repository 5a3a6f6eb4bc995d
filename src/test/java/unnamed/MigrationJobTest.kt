package unnamed

import com.alravia.dbschema.schema.Project
import com.alravia.dbschema.sql.parser.DDLParser
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** A migrations folder replayed into a model, compared with the design model, and the next versioned file named. */
class MigrationJobTest {
    @TempDir
    lateinit var folder: Path

    @Test
    fun replayCompareAndNameTheNextMigration() {
        Files.writeString(folder.resolve("V1__customers.sql"), "CREATE TABLE customers (id int PRIMARY KEY, name varchar(40));")
        Files.writeString(folder.resolve("V10__orders.sql"), "CREATE TABLE orders (id int PRIMARY KEY);\nTHIS IS NOT SQL;")
        Files.writeString(folder.resolve("V2__email.sql"), "ALTER TABLE customers ADD COLUMN email varchar(100);")
        Files.writeString(folder.resolve("README.md"), "notes")
        val read = MigrationReader().read(folder)
        assertEquals(listOf("V1__customers.sql", "V2__email.sql", "V10__orders.sql"), read.versioned().map { it.fileName() })
        assertEquals(listOf("README.md"), read.others().map { it.fileName() })
        assertEquals("11", MigrationText.nextVersion(read.versioned()))
        assertEquals("V11__add_order_note.sql", MigrationText.fileName("11", " add order  note "))

        val design = Project("shop", "PostgreSQL")
        DDLParser(design).splitAndParse("CREATE TABLE customers (id int PRIMARY KEY, name varchar(40), email varchar(100));\n" +
            "CREATE TABLE orders (id int PRIMARY KEY, note varchar(20));")
        var done: ComparisonResult? = null
        FxTest.run { }
        val task = CompareTask(design, "comparing", {
            val target = Project("replayed", design.dbId)
            val replayer = ModelReplayer(target, null)
            val outcomes = read.versioned().map { replayer.replay(it.path()) }
            replayer.finish()
            ComparisonOutcome(target, outcomes)
        }, { _, result -> done = result }, { throw it })
        Thread(task).start()
        val (outcome, result) = task.get(20, TimeUnit.SECONDS)
        FxTest.run { }
        assertTrue(done === result, "the dialog's callback gets the result")
        assertEquals(listOf(1), outcome.issues().map { it.unparsedCount() }, "the unparsed statement of V10 is reported")
        assertEquals(1, result.differenceCount(), result.compareTree().toString(0))
        assertEquals("ALTER TABLE public.orders ADD COLUMN note varchar(20);", result.script().trim())
    }

    @Test
    fun versionsCountNumericallyAndKeepTheirPadding() {
        fun next(vararg names: String) = MigrationText.nextVersion(names.map { MigrationFile(Path.of(it), MigrationText.versionOf(it)) })
        assertEquals("1", next())
        assertEquals("010", next("V009__a.sql"))
        assertEquals("1.10", next("V1.9__a.sql"))
        assertEquals("2_1", next("V2_0__a.sql"))
        assertEquals(null, MigrationText.versionOf("U1__undo.sql"))
        assertTrue(MigrationText.compareVersions("1.10", "1.9") > 0)
    }
}
