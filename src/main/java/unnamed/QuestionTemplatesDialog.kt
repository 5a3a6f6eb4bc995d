package unnamed

import javafx.scene.Node
import javafx.scene.layout.HBox

/** The user's question templates by title and question; adding, editing (a double-click) and deleting save at once. */
class QuestionTemplatesDialog(private val pane: AiChatPane) : BaseDialog(pane.scene.window) {
    private val view = ArticleView<TwoLineItem> { edit(it) }
    private val list = ArticleView.getListView(view).apply {
        items.setAll(QuestionTemplateStore.load())
        setCellFactory { TwoLineCell() }
        rx.addFlag("flagSelectedTemplate") { selectionModel.selectedItem != null }
        selectionModel.selectedItemProperty().addListener { _, _, _ -> rx.refreshFlags() }
    }

    override fun createContentPane(): Node {
        view.bottom = HBox(8.0, rx.createButton("addTemplate"), rx.createButton("deleteTemplate"))
        return view
    }

    override fun createButtons() {
        addCloseButton()
    }

    @FxAction
    fun addTemplate() = edit(null)

    @FxAction("flagSelectedTemplate")
    fun deleteTemplate() {
        list.items.removeAt(list.selectionModel.selectedIndex)
        QuestionTemplateStore.save(list.items)
    }

    /** Edits [template] (a new one when null); OK puts the result in its row and saves the list. */
    private fun edit(template: TwoLineItem?) {
        val dialog = RuleEditDialog(pane.workspace, template)
        dialog.showDialog()
        val rule = dialog.getRule() ?: return
        if (template == null) list.items.add(rule) else list.items[list.selectionModel.selectedIndex] = rule
        QuestionTemplateStore.save(list.items)
    }
}
