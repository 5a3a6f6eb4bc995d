/*
 * Lists the saved AI conversations from the history folder and lets the user switch to one or
 * delete one. The flagSelectedConversation flag enables both actions only while an item is
 * selected. A listener refreshes that flag whenever the selection changes.
 */
package unnamed

import javafx.event.EventHandler
import javafx.scene.Node
import javafx.scene.control.ListView
import javafx.scene.input.MouseEvent
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox

class ConversationListDialog(
    private val controller: AiChatPane
) : BaseDialog(controller.scene.window) {
    private val conversationList = ListView<AiConversationFile>().apply {
        rx.addFlag("flagSelectedConversation") { selectionModel.selectedItem != null }
        setCellFactory { ItemCell() }
        selectionModel.selectedItemProperty().addListener { _, _, _ -> rx.refreshFlags() }
        // a double click switches to the clicked conversation
        addEventFilter(MouseEvent.MOUSE_PRESSED, EventHandler<MouseEvent> { event ->
            if (event.clickCount == 2) {
                switchConversation()
            }
        })
        // The list is filled once at construction; it is not reloaded later.
        items.clear()
        for (file in AiHistory.folder().conversations()) {
            items.add(file)
        }
    }

    override fun createContentPane(): Node {
        val buttonBox: Node? = LayoutUtils.addAll(
            LayoutUtils.withSpacing(VBox()),
            rx.createButton("deleteConversation")
        )
        VBox.setVgrow(conversationList, Priority.ALWAYS)
        return LayoutUtils.addAll(VBox(), conversationList, buttonBox)
    }

    override fun createButtons() {
        addActionButton("switchConversation")
        addCancelButton()
    }

    override fun apply(): DialogResult {
        return DialogResult.CLOSE
    }

    @FxAction("flagSelectedConversation")
    fun deleteConversation() {
        val selected = conversationList.selectionModel.selectedItem
        // Deletes the stored conversation first, then removes it from the list.
        selected.delete()
        conversationList.items.remove(conversationList.selectionModel.selectedItem)
    }

    @FxAction(value = "flagSelectedConversation")
    fun switchConversation() {
        // A double click bypasses the action flag, so a missing selection returns here.
        val selected = conversationList.selectionModel.selectedItem ?: return
        // The controller loads the chosen conversation before the dialog hides.
        controller.loadConversation(selected)
        this.hide()
    }
}
