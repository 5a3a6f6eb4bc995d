package unnamed

import com.alravia.common_ai.conversation.message.AiMessage
import javafx.geometry.Orientation

/** The conversation on screen: its messages and, once saved, its file. */
class AiConversation(val messages: MutableList<AiMessage> = mutableListOf(), var file: AiConversationFile? = null)

/** A dock area: a vertical split whose first leaf takes added panes ([Docking.show]) and whose last holds the Ask panel. */
class DockingLayout {
    val bento = DockingBento()
    val root = bento.dockBuilding().root().also { it.orientation = Orientation.VERTICAL }
    val main = bento.dockBuilding().leaf().also { root.addContainer(it) }
    val bottom = bento.dockBuilding().leaf().also { root.addContainer(it) }
}

object Docking {
    fun show(layout: DockingLayout, pane: DockablePanel) = show(layout.main, pane)

    fun show(leaf: software.coley.bentofx.layout.container.DockContainerLeaf, pane: DockablePanel) {
        val dockable = leaf.bento.dockBuilding().dockable(pane.id ?: pane.title)
        dockable.title = pane.displayTitle
        dockable.node = pane.content
        dockable.isClosable = pane.isClosable
        leaf.addDockable(dockable)
        leaf.selectDockable(dockable)
    }
}

/** Runs the dialog helper's action [action] as a button would. */
object ActionRunner {
    @JvmStatic
    @JvmOverloads
    fun run(actions: DialogHelper, action: String, confirm: Boolean = false, source: Any? = null) {
        actions.actionHandler(action)?.handle(javafx.event.ActionEvent(source, null))
    }
}

