package unnamed

import com.alravia.dbschema.dbms.sync.engine.nodes.SyncPair
import com.alravia.dbschema.dbms.sync.engine.nodes.SyncSide
import com.alravia.dbschema.schema.Project
import com.alravia.dbschema.sql.parser.DDLParser
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import javafx.concurrent.Task
import javafx.scene.control.ListCell

/** A file of a migrations folder; a versioned one is named `V<version>__<description>.sql`. */
class MigrationFile(private val path: Path, val version: String?) {
    fun path(): Path = path

    fun fileName(): String = path.fileName.toString()
}

/** The files of a migrations folder: the versioned ones in version order, and the others by name. */
class MigrationResult(private val versioned: List<MigrationFile>, private val others: List<MigrationFile>) {
    fun versioned(): List<MigrationFile> = versioned

    fun others(): List<MigrationFile> = others

    companion object {
        fun empty() = MigrationResult(emptyList(), emptyList())
    }
}

/** Reads a migrations folder (its files, not sub-folders); null or no folder reads as empty. */
class MigrationReader {
    fun read(folder: Path?): MigrationResult {
        if (folder == null || !Files.isDirectory(folder)) return MigrationResult.empty()
        val files = Files.list(folder).use { s -> s.filter { Files.isRegularFile(it) }.sorted().toList() }
        val (versioned, others) = files.map { MigrationFile(it, MigrationText.versionOf(it.fileName.toString())) }.partition { it.version != null }
        return MigrationResult(versioned.sortedWith { a, b -> MigrationText.compareVersions(a.version!!, b.version!!) }, others)
    }
}

/** The names of versioned migration files. */
object MigrationText {
    private val versioned = Regex("V(\\d+(?:[._]\\d+)*)__.*\\.sql", RegexOption.IGNORE_CASE)

    fun versionOf(fileName: String): String? = versioned.matchEntire(fileName)?.groupValues?.get(1)

    fun compareVersions(a: String, b: String): Int {
        val x = a.split('.', '_').map { it.toBigInteger() }
        val y = b.split('.', '_').map { it.toBigInteger() }
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = (x.getOrNull(i) ?: 0.toBigInteger()).compareTo(y.getOrNull(i) ?: 0.toBigInteger())
            if (c != 0) return c
        }
        return 0
    }

    /** The last version with its last number raised by one, its zero padding kept; "1" for none. */
    fun nextVersion(versioned: List<MigrationFile>): String {
        val last = versioned.lastOrNull()?.version ?: return "1"
        val number = Regex("(\\d+)$").find(last)!!
        val next = (number.value.toBigInteger() + 1.toBigInteger()).toString().padStart(number.value.length, '0')
        return last.substring(0, number.range.first) + next
    }

    /** `V<version>__<description>.sql`, blanks of the description as underscores. */
    fun fileName(version: String, description: String): String =
        "V" + version + "__" + description.trim().replace(Regex("\\s+"), "_") + ".sql"
}

/** Recently used files or folders, newest first, kept in the settings under [key]. */
class MigrationFolderStore(private val key: String) {
    class Entry(private val file: File) {
        fun file(): File = file
    }

    fun entries(): List<Entry> =
        AppSettings.load(key).orEmpty().split(File.pathSeparatorChar).filter { it.isNotBlank() }.map { Entry(File(it)) }

    fun addFile(file: File) {
        val paths = listOf(file.absolutePath) + entries().map { it.file().absolutePath }.filter { it != file.absolutePath }
        AppSettings.store(key, paths.take(10).joinToString(File.pathSeparator))
    }
}

/** What replaying one migration file gave: its statements the parser did not take, or the error reading it. */
class ParseIssue(val file: Path?, private val unparsed: List<String>, private val error: Throwable?) {
    fun unparsedCount(): Int = unparsed.size

    fun unparsed(): List<String> = unparsed

    fun error(): Throwable? = error
}

/** Replays migration files, in order, into the target project; [finish] links the foreign keys. */
class ModelReplayer(target: Project, @Suppress("UNUSED_PARAMETER") listener: Any?) {
    private val parser = DDLParser(target)

    fun replay(path: Path): ParseIssue = try {
        val before = parser.unparsedStatements.size
        parser.splitAndParse(String(Files.readAllBytes(path), CharsetDetector.detectCharset(path)))
        ParseIssue(path, parser.unparsedStatements.drop(before), null)
    } catch (e: Exception) {
        ParseIssue(path, emptyList(), e)
    }

    fun finish() = parser.generateForeignKeys()
}

/** The model a comparison source gave, with the parse issues of replayed files. */
class ComparisonOutcome(val target: Project, private val outcomes: List<ParseIssue> = emptyList()) {
    fun issues(): List<ParseIssue> = outcomes.filter { it.unparsedCount() > 0 || it.error() != null }
}

/** The differences from a source model to the design model, and the script that brings a database of the source to the design. */
class ComparisonResult(private val tree: SyncPair, private val script: String, private val statements: Int) {
    fun script(): String = script

    fun differenceCount(): Int = tree.diffCount

    fun statementCount(): Int = statements

    fun compareTree(): SyncPair = tree
}

/** Runs a comparison job off the FX thread, then compares its model (left) with the design model (right). */
class CompareTask(
    private val project: Project,
    private val message: String,
    private val job: () -> ComparisonOutcome,
    private val onDone: (ComparisonOutcome, ComparisonResult) -> Unit,
    private val onError: (Throwable) -> Unit,
) : Task<Pair<ComparisonOutcome, ComparisonResult>>() {
    override fun call(): Pair<ComparisonOutcome, ComparisonResult> {
        updateMessage(message)
        val outcome = job()
        val pair = SyncPair(outcome.target, project)
        val script = pair.generateCommitScript(project.dbId, null, SyncSide.right)
        return outcome to ComparisonResult(pair, script.toString(), script.statements.size)
    }

    override fun succeeded() = onDone(value.first, value.second)

    override fun failed() = onError(exception)
}

/** A row of the migration dialog's file list: the comparison script, or a file. */
sealed interface ListEntry

object HeaderEntry : ListEntry

class FileEntry(private val migration: MigrationFile, val other: Boolean) : ListEntry {
    fun migration(): MigrationFile = migration
}

/** A revision of the model file to compare with; a null revision is the file in the work tree. */
class RevisionOption(private val label: String, private val revision: String?) {
    fun label(): String = label

    fun revision(): String? = revision

    override fun toString(): String = label
}

/** The file list's cell: the comparison script first, the versioned files, then the others dimmed. */
class MigrationFileListCell(private val dialog: BaseDialog) : ListCell<ListEntry>() {
    override fun updateItem(item: ListEntry?, empty: Boolean) {
        super.updateItem(item, empty)
        styleClass.remove("text-muted")
        text = when (item) {
            null -> null
            HeaderEntry -> dialog.rx.text("comparisonEntry.text")
            is FileEntry -> item.migration().fileName().also { if (item.other) styleClass.add("text-muted") }
        }
    }
}
