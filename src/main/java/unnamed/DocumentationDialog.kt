package unnamed

import com.alravia.dbschema.project.html.HTML5Writer
import com.alravia.dbschema.schema.Expose
import java.io.File
import javafx.scene.Node
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox

/** The options of the HTML5 documentation, asked before its file: the title and a check box per flag the writer reads. */
class DocumentationDialog(workspace: ConnectorWorkspace) : BaseDialog(workspace.stage) {
    private val project = workspace.project()
    internal val titleField = rx.textField("titleField").also { it.text = project.name }
    private val defaults = Expose.of(project, File(""))
    internal val checkBoxes = flags.associateWith { rx.checkBox(it, defaults.getBoolean(it, it == "allColumn")) }

    override fun createContentPane(): Node =
        VBox(8.0, HBox(8.0, rx.label("titleLabel"), titleField), *checkBoxes.values.toTypedArray())

    override fun createButtons() {
        addOkButton()
        addCancelButton()
    }

    /** Writes the documentation of the project's diagrams into [file] with the chosen options. */
    fun write(file: File) {
        val expose = Expose.of(project, file)
        expose.set("title", titleField.text)
        checkBoxes.forEach { (flag, box) -> expose.set(flag, box.isSelected) }
        HTML5Writer(expose).generate()
    }

    companion object {
        val flags = listOf("image", "separateSVGFile", "darkTheme", "allColumn", "TOC", "text", "indexes", "foreignKeys",
            "functions", "triggers", "sequences", "user_data_type", "sql_code", "view_query")
    }
}
