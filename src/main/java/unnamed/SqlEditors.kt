package unnamed

import com.alravia.dbschema.schema.Connector
import java.sql.ResultSet
import javafx.beans.property.ReadOnlyObjectWrapper
import javafx.concurrent.Task
import javafx.scene.control.TableColumn
import javafx.scene.control.TableView
import javafx.scene.control.TextArea
import javafx.scene.control.ToolBar
import javafx.scene.layout.BorderPane
import javafx.scene.layout.VBox

/** The SQL editors of an editor window; the current one is docked on first use. */
class SqlEditors(private val workspace: ConnectorWorkspace) {
    private var editor: SqlEditor? = null

    fun current(): SqlEditor = editor ?: open("sqlEditor", "SQL", null)

    /** Docks a new SQL editor under [title], on [connector] when given; it becomes the current one. */
    fun open(key: String, title: String, connector: Connector?): SqlEditor = SqlEditor(workspace, connector).also {
        editor = it
        workspace.dockNode(key, title, it)
    }
}

/** A SQL text and, below it, what running it on its connection gave: the last query's rows and a line per statement. */
class SqlEditor(private val workspace: ConnectorWorkspace, private var connector: Connector? = null) : BorderPane() {
    private val rx = DialogHelper(SqlEditor::class, this)
    private val area = CodeArea()
    private val grid = TableView<List<String?>>()
    private val result = TextArea().apply { isEditable = false; prefRowCount = 4 }

    init {
        top = ToolBar(rx.button("run") { execute() })
        center = area
        bottom = VBox(grid, result).also { grid.prefHeight = 200.0 }
    }

    fun codeArea(): CodeArea = area

    /**
     * Runs the statements of the text, split for the project's DBMS, in one session of the editor's
     * connection (else the project's, else a saved one the user picks), and commits them.
     */
    fun execute() {
        val connector = connector ?: workspace.chooseConnector(this)?.also { connector = it } ?: return
        val statements = SqlStatementSplitter(workspace.project().dbId).split(area.text)
        workspace.dialogHelper().runTask(object : Task<List<Any>>() {
            override fun call(): List<Any> = connector.startEnvoy("SQL editor").use { session ->
                statements.map { sql ->
                    session.connection.createStatement().use { st ->
                        if (st.execute(sql)) st.resultSet.use { rows(it) } else rx.text("updated.text", st.updateCount)
                    }
                }.also { session.commit() }
            }

            override fun succeeded() = show(value)
        })
    }

    private fun rows(rs: ResultSet): List<List<String?>> {
        val columns = (1..rs.metaData.columnCount).map { rs.metaData.getColumnLabel(it) }
        return listOf(columns) + generateSequence { if (rs.next()) columns.indices.map { rs.getString(it + 1) } else null }
    }

    /** Each statement's line, and the rows of the last query in the grid (cells that widen to their text under the mouse). */
    @Suppress("UNCHECKED_CAST")
    private fun show(results: List<Any>) {
        result.text = results.mapIndexed { i, it -> "${i + 1}: " + ((it as? List<*>)?.let { rows -> rx.text("rows.text", rows.size - 1) } ?: it) }.joinToString("\n")
        val rows = results.lastOrNull { it is List<*> } as List<List<String?>>? ?: return
        grid.columns.setAll(rows.first().mapIndexed { i, name ->
            TableColumn<List<String?>, Any?>(name).apply {
                setCellValueFactory { ReadOnlyObjectWrapper(it.value[i]) }
                setCellFactory {
                    object : AutoWidthTableCell() {
                        override fun updateItem(item: Any?, empty: Boolean) {
                            super.updateItem(item, empty)
                            text = if (empty) null else item?.toString()
                        }
                    } as javafx.scene.control.TableCell<List<String?>, Any?>
                }
            }
        })
        grid.items.setAll(rows.drop(1))
    }
}

class CodeArea : TextArea() {
    fun setContent(text: String) {
        this.text = text
    }
}
