/*
 * Dialog for entering a rule as title, question and match, prefilled from an optional draft. The
 * content pane places three labelled inputs in a two-column, three-row grid. apply stores a
 * trimmed TwoLineItem and closes only when title and question are non-blank; otherwise it shows an
 * error and keeps the dialog open. Callers read the outcome through getRule.
 */
package unnamed

import javafx.scene.Node
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.scene.layout.GridPane

class RuleEditDialog(
    connectorWorkspace: ConnectorWorkspace,
    draft: TwoLineItem? = null,
) : AbstractDialog(connectorWorkspace) {

    private val titleField = TextField(draft?.title ?: "")
    private val questionArea = TextArea(draft?.question ?: "").apply {
        isWrapText = true
        prefRowCount = 5
    }
    private val matchField = TextField(draft?.match ?: "")

    /**
     * Null until apply succeeds; each successful apply replaces it with a new item.
     */
    private var result: TwoLineItem? = null
    fun getRule(): TwoLineItem? = result

    override fun createContentPane(): Node {
        var grid = GridLayouts.withMargins(GridLayouts.withGaps(GridPane()))
        grid = GridLayouts.columns(grid, -2, -1)
        grid = GridLayouts.rows(grid, -2, -1, -2)

        // Placement strings begin with column then row: labels sit in column 0 and inputs in
        // column 1, one row per field.
        grid = GridLayouts.place(grid, rx.label("titleLabel"), "0,0,r,c")
        grid = GridLayouts.place(grid, titleField, "1,0,f,c")

        grid = GridLayouts.place(grid, rx.label("questionLabel"), "0,1,r,t")
        grid = GridLayouts.place(grid, questionArea, "1,1,f,f")

        grid = GridLayouts.place(grid, rx.label("matchLabel"), "0,2,r,c")
        grid = GridLayouts.place(grid, matchField, "1,2,f,c")

        return grid
    }

    override fun createButtons() {
        addOkButton()
        addCancelButton()
    }

    override fun apply(): DialogResult {
        // Match is optional and may end up empty; blank title or question blocks closing.
        if (titleField.text.isNotBlank() && questionArea.text.isNotBlank()) {
            result = TwoLineItem(
                title = titleField.text.trim(),
                question = questionArea.text.trim(),
                match = matchField.text.trim(),
            )
            return DialogResult.CLOSE
        }
        rx.showError(dialogPane.scene, rx.message("validationError.text"))
        return DialogResult.DO_NOT_CLOSE
    }
}
