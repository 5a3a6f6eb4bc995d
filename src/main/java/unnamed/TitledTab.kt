/*
 * Puts a padded, spaced VBox of two localized labels in the tab header and uses the given node as
 * the tab content.
 */
package unnamed

import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.control.Tab
import javafx.scene.layout.VBox

/**
 * A non-closable Tab with a title and sub-title label in its tab header.
 */
class TitledTab(
    helper: DialogHelper,
    tabId: String,
    node: Node
) : Tab() {

    init {

        // tabId is both the node id and the prefix of both localization keys; for example, the
        // tabId general reads generalTitle and generalDescription.
        id = tabId

        val title: Label = helper.localizedLabel(tabId + "Title")
        val titleNode: Label = DialogUtil.withStyleClasses(title, "title", "font-3xl")
        val description: Label = helper.localizedLabel(tabId + "Description")
        val descriptionNode: Label = DialogUtil.withStyleClasses(description, "sub-title", "font-large")

        val nodes = arrayOf(titleNode, descriptionNode)

        val vBox = VBox(*nodes)

        val v: VBox = LayoutUtils.withSpacing(vBox, 7.0)

        graphic = LayoutUtils.withPadding(v, 6.0)

        isClosable = false
        setContent(node)
    }

}
