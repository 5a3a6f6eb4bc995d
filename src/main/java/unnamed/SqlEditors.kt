package unnamed

import javafx.concurrent.Task
import javafx.scene.control.TextArea
import javafx.scene.layout.BorderPane

/** The SQL editors of an editor window; the current one is docked on first use. */
class SqlEditors(private val workspace: ConnectorWorkspace) {
    private var editor: SqlEditor? = null

    fun current(): SqlEditor = editor ?: SqlEditor(workspace).also {
        editor = it
        workspace.dockNode("sqlEditor", "SQL", it)
    }
}

/** A SQL text and, below it, what running it on the project's connection gave. */
class SqlEditor(private val workspace: ConnectorWorkspace) : BorderPane() {
    private val area = CodeArea()
    private val result = TextArea().apply { isEditable = false; prefRowCount = 8 }

    init {
        center = area
        bottom = result
    }

    fun codeArea(): CodeArea = area

    /** Runs the text in a session of the project's connection: the rows of a query, or the update count. */
    fun execute() {
        val sql = area.text
        workspace.dialogHelper().runTask(object : Task<String>() {
            override fun call(): String = workspace.connector().startEnvoy("SQL editor").use { session ->
                session.connection.createStatement().use { st ->
                    if (!st.execute(sql)) return@use "${st.updateCount} rows changed"
                    st.resultSet.use { rs ->
                        val columns = (1..rs.metaData.columnCount).map { rs.metaData.getColumnLabel(it) }
                        buildString {
                            appendLine(columns.joinToString("\t"))
                            while (rs.next()) appendLine(columns.indices.joinToString("\t") { rs.getString(it + 1).orEmpty() })
                        }
                    }
                }.also { session.commit() }
            }

            override fun succeeded() {
                result.text = value
            }
        })
    }
}

class CodeArea : TextArea() {
    fun setContent(text: String) {
        this.text = text
    }
}
