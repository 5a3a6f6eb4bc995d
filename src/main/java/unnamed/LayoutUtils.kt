/*
 * Static wrappers that let Java code call the node extension functions for children, alignment,
 * spacing, padding, horizontal growth and style classes. Many methods are aliases that forward the
 * same arguments to the same extension. The generic parameter makes a wrapper return the caller's
 * own type, so calls can nest in one expression. DialogUtil, LabelUtils and Labels repeat the
 * style-class helper under other names, and DialogUtil also looks up a scene and throws when none
 * is found.
 */
package unnamed

import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Region
import javafx.scene.layout.VBox

/** Layout helpers for Java and Kotlin callers; each returns its argument (see NodeExtensions.kt). */
object LayoutUtils {
    // children
    @JvmStatic fun <T : Pane> addAll(pane: T, vararg nodes: Node?): T = pane.children(*nodes)
    /**
     * Aliases of addAll that pass the nullable nodes through unchanged.
     */
    @JvmStatic fun <T : Pane> addChildren(pane: T, vararg nodes: Node?): T = pane.children(*nodes)
    @JvmStatic fun <T : Pane> children(pane: T, vararg nodes: Node?): T = pane.children(*nodes)
    /**
     * The list is copied to an array only to reach the vararg extension.
     */
    @JvmStatic fun <T : Pane> childList(pane: T, nodes: List<Node>): T = pane.children(*nodes.toTypedArray())
    @JvmStatic fun hboxChild(box: HBox, node: Node): HBox = box.children(node)
    @JvmStatic fun hboxChildren(box: HBox, vararg nodes: Node): HBox = box.children(*nodes)

    // alignment
    @JvmStatic fun <T : Node> align(node: T, pos: Pos): T = node.align(pos)
    /**
     * Aliases of align, with the same effect.
     */
    @JvmStatic fun <T : Node> aligned(node: T, pos: Pos): T = node.align(pos)
    @JvmStatic fun <T : Node> alignment(node: T, pos: Pos): T = node.align(pos)
    @JvmStatic fun hboxAlignment(box: HBox, pos: Pos): HBox = box.align(pos)

    /** Aligns the children of a row to its right end. */
    @JvmStatic fun trailing(box: HBox): HBox = box.align(Pos.CENTER_RIGHT)

    /**
     * The first node under [node] (itself included) with the style class [styleClass]; when there
     * is none, [node] gets the class and is returned.
     */
    @JvmStatic fun findByStyle(node: Node, styleClass: String): Node {
        // Searches depth-first in pre-order: the node is tested before its children, and children
        // are tested in list order. A deep match under the first child therefore wins over a
        // direct match in the second child.
        fun find(n: Node?): Node? {
            if (n == null) return null
            if (n.styleClass.contains(styleClass)) return n
            // The return inside forEach leaves find itself, so the search stops at the first
            // match.
            if (n is Parent) n.childrenUnmodifiable.forEach { child -> find(child)?.let { return it } }
            return null
        }
        // The class is added only when no match exists. A second call on the same node then finds
        // the node itself and adds no duplicate class.
        return find(node) ?: node.also { it.styleClass.add(styleClass) }
    }

    // spacing
    @JvmStatic @JvmOverloads fun hboxSpacing(box: HBox, v: Double = DEFAULT_SPACING): HBox = box.spacing(v)
    @JvmStatic @JvmOverloads fun vboxSpacing(box: VBox, v: Double = DEFAULT_SPACING): VBox = box.spacing(v)
    @JvmStatic @JvmOverloads fun <T : Pane> spacing(box: T, v: Double = DEFAULT_SPACING): T = box.spacing(v)
    @JvmStatic @JvmOverloads fun <T : Pane> withSpacing(box: T, v: Double = DEFAULT_SPACING): T = box.spacing(v)
    /**
     * Uses NARROW_SPACING, where spaced and spacedBox use DEFAULT_SPACING.
     */
    @JvmStatic fun <T : Pane> narrow(box: T): T = box.spacing(NARROW_SPACING)
    @JvmStatic fun <T : Pane> spaced(box: T): T = box.spacing(DEFAULT_SPACING)

    // padding
    @JvmStatic fun <T : Region> padded(region: T): T = region.padding(DEFAULT_PADDING)
    /**
     * Takes no size and applies DEFAULT_PADDING, as padded does.
     */
    @JvmStatic fun <T : Region> setPadding(region: T): T = region.padding(DEFAULT_PADDING)
    @JvmStatic fun <T : Region> padding(region: T, all: Double): T = region.padding(all)
    @JvmStatic fun <T : Region> paddingAll(region: T, all: Double): T = region.padding(all)
    @JvmStatic fun <T : Region> withPadding(region: T, all: Double): T = region.padding(all)
    /**
     * Replaces the whole padding, with values in JavaFX Insets order: top, right, bottom, left.
     */
    @JvmStatic fun <T : Region> padding(region: T, top: Double, right: Double, bottom: Double, left: Double): T =
        region.apply { padding = Insets(top, right, bottom, left) }
    @JvmStatic fun <T : Region> sidePadding(region: T, top: Double, right: Double, bottom: Double, left: Double): T =
        padding(region, top, right, bottom, left)

    @JvmStatic fun <T : Pane> spacedBox(box: T): T = box.spacing(DEFAULT_SPACING)
    @JvmStatic fun <T : Pane> withChildren(pane: T, vararg nodes: Node?): T = pane.children(*nodes)

    /** Lets [node] take the free width of a row. */
    @JvmStatic fun <T : Node> growWidth(node: T): T = node.hgrow()

    @JvmStatic fun spacer(): Node = Spacers.createSpacer()

    // style classes
    @JvmStatic fun <T : Node> styleClasses(node: T, vararg classes: String): T = node.styleClasses(*classes)
    @JvmStatic fun <T : Node> styled(node: T, vararg classes: String): T = node.styleClasses(*classes)
}

/** Style-class helpers; each returns its argument. */
object DialogUtil {
    /**
     * Each of these forwards to the same styleClasses extension with the same arguments.
     */
    @JvmStatic fun <T : Node> style(node: T, vararg classes: String): T = node.styleClasses(*classes)
    @JvmStatic fun <T : Node> styled(node: T, vararg classes: String): T = node.styleClasses(*classes)
    @JvmStatic fun <T : Node> withStyleClasses(node: T, vararg classes: String): T = node.styleClasses(*classes)
    @JvmStatic fun <T : Node> addStyleClasses(node: T, vararg classes: String): T = node.styleClasses(*classes)

    /** The scene of a dialog, node, window or scene. */
    @JvmStatic fun sceneOf(x: Any): javafx.scene.Scene = DialogHelper.sceneOf(x) ?: error("No scene for $x")

    /**
     * Returns the same Scene as sceneOf, and also throws IllegalStateException when DialogHelper
     * finds no scene.
     */
    @JvmStatic fun owner(x: Any): javafx.scene.Scene = sceneOf(x)
}

/** Label style helpers (see [DialogUtil.styled]). */
object LabelUtils {
    /**
     * Forwards to the styleClasses extension, so any node type is accepted, not only labels.
     */
    @JvmStatic fun <T : Node> styled(label: T, vararg classes: String): T = label.styleClasses(*classes)
}

object Labels {
    /**
     * Forwards to the styleClasses extension and returns the node given.
     */
    @JvmStatic fun <T : Node> withStyleClasses(label: T, vararg classes: String): T = label.styleClasses(*classes)
}

/** Standard insets. */
object Paddings {
    /** Under a card's title. */
    @JvmStatic fun title(): Insets = Insets(0.0, 0.0, 4.0, 0.0)
}
