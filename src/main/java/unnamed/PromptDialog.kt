package unnamed

import javafx.concurrent.Task
import javafx.scene.Node
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.GridPane
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.stage.Window

/**
 * Dialog for filling in a prompt template and sending it.
 */
class PromptDialog(window: Window) : BaseDialog(window) {
    private val descriptionLabel = Label()
    private val templateSelector = ComboBox<PromptTemplate>()
    private val outputArea = rx.textArea("messageArea")
    private val fieldsPane: GridPane
    private val fieldsByKey = HashMap<String, TextField>()

    /**
     * Sets up the field grid and fills the template selector.
     */
    init {
        fieldsPane = GridPane().apply {
            withGaps()
            withPadding()
        }.withColumns(intArrayOf(-2, -1))
        with(templateSelector) {
            items.addAll(
                FirstPromptTemplate(TemplateContext.current()),
                SecondPromptTemplate(TemplateContext.current()),
                ThirdPromptTemplate(TemplateContext.current()),
                FourthPromptTemplate(TemplateContext.current()),
                FifthPromptTemplate(TemplateContext.current()),
                SixthPromptTemplate(TemplateContext.current()),
                SeventhPromptTemplate(TemplateContext.current()),
                EighthPromptTemplate(TemplateContext.current()),
                NinthPromptTemplate(TemplateContext.current()),
                TenthPromptTemplate(TemplateContext.current()),
                EleventhPromptTemplate(TemplateContext.current()),
                TwelfthPromptTemplate(TemplateContext.current()),
                ThirteenthPromptTemplate(TemplateContext.current()),
            )
            // Nothing is selected initially, so the field grid stays empty until a template is
            // picked.
            selectionModel.selectedItemProperty().addListener { _, _, newValue ->
                showTemplate(newValue)
            }
        }
    }

    /**
     * Creates the main content pane of the dialog.
     * @return A VBox with the template selector, the description, the template fields and the output area.
     */
    override fun createContentPane(): Node {
        with(outputArea) {
            setPrefSize(700.0, 450.0)
            // Gives the output area the dialog's spare vertical space.
            VBox.setVgrow(outputArea, Priority.ALWAYS)
        }
        return VBox().withSpacing().withChildren(
            templateSelector,
            descriptionLabel,
            fieldsPane,
            outputArea,
        )
    }

    /**
     * Shows the template fields for the given template.
     * @param template The template.
     */
    private fun showTemplate(template: PromptTemplate) {
        descriptionLabel.text = template.description()
        var r = 0
        // Rows of the previous template are removed first. fieldsByKey is not cleared, so keys of
        // earlier templates keep their old fields.
        fieldsPane.children.clear()
        for (e in template.fields()) {
            // Row r holds the key's label in column 0 and its text field in column 1.
            fieldsPane.add(Label(e.key), 0, r)
            val tf = TextField(FieldValues.lastOrDefault(e.key, e.value)).apply {
                GridPane.setFillWidth(this, true)
            }
            fieldsByKey[e.key] = tf
            fieldsPane.add(tf, 1, r)
            r++
        }
    }

    /**
     * Creates and configures the buttons for the dialog.
     */
    override fun createButtons() {
        addActionButton("send")
        addCloseButton()
    }

    /**
     * Applies the action performed when the "Apply" button is clicked.
     * @return The result of the dialog action.
     */
    override fun apply(): DialogResult {
        // Apply only closes the dialog; it sends nothing.
        return DialogResult.CLOSE
    }

    /**
     * Creates the send task and appends its progress messages to the output area.
     */
    @FxAction
    fun send(): Task<*> {
        val task = PromptSendTask(this)
        // Task message updates may be coalesced, so not every progress message is shown.
        // trimIndent drops the blank first and last lines, so "Done" is appended as "\nDone".
        task.messageProperty().addListener { _, _, newValue ->
            outputArea.appendText(
                """
               
                    $newValue
                """.trimIndent()
            )
        }
        return task
    }

}
