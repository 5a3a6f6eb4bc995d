@file:JvmName("NodeExtensions")

package unnamed

import java.io.File
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.control.ComboBox
import javafx.scene.control.Labeled
import javafx.scene.layout.FlowPane
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.TilePane
import javafx.scene.layout.VBox

// Chainable layout helpers; each returns its receiver. Gaps and paddings default to the values
// of the layout constants below.

/** The default gap between the children of a box. */
const val DEFAULT_SPACING = 10.0

/** The narrow gap between the children of a box. */
const val NARROW_SPACING = 5.0

/** The default padding of a pane. */
const val DEFAULT_PADDING = 10.0

// ---------------------------------------------------------------- spacing and alignment

/** Sets the gap between the children of an HBox, VBox, FlowPane, TilePane or GridPane. */
fun <T : Pane> T.spacing(v: Double = DEFAULT_SPACING): T = apply {
    when (this) {
        is HBox -> spacing = v
        is VBox -> spacing = v
        is FlowPane -> { hgap = v; vgap = v }
        is TilePane -> { hgap = v; vgap = v }
        is GridPane -> { hgap = v; vgap = v }
        else -> {}
    }
}

fun <T : Pane> T.withSpacing(v: Double = DEFAULT_SPACING): T = spacing(v)
fun <T : Pane> T.withMargin(v: Double): T = spacing(v)
fun <T : Pane> T.makeSpacing(v: Double): T = spacing(v)
fun <T : Pane> T.hSpacing(v: Double): T = spacing(v)
fun <T : Pane> T.vSpacing(v: Double): T = spacing(v)
fun <T : Pane> T.spaced(): T = spacing(DEFAULT_SPACING)
fun <T : Pane> T.tightlySpaced(): T = spacing(NARROW_SPACING)

/** Sets the alignment of a box, stack, flow, tile or grid pane. */
fun <T : Node> T.align(pos: Pos): T = apply {
    when (this) {
        is HBox -> alignment = pos
        is VBox -> alignment = pos
        is StackPane -> alignment = pos
        is FlowPane -> alignment = pos
        is TilePane -> alignment = pos
        is GridPane -> alignment = pos
        is Labeled -> alignment = pos
        else -> {}
    }
}

fun <T : Node> T.aligned(pos: Pos): T = align(pos)
fun <T : Node> T.makeAlignment(pos: Pos): T = align(pos)
fun <T : Node> T.rowAligned(pos: Pos): T = align(pos)

// ---------------------------------------------------------------- padding and size

fun <T : Region> T.padding(v: Double): T = apply { padding = Insets(v) }
fun <T : Region> T.padded(v: Double = DEFAULT_PADDING): T = padding(v)
fun <T : Region> T.makePadding(v: Double = DEFAULT_PADDING): T = padding(v)
fun <T : Region> T.withPadding(v: Double): T = padding(v)
fun <T : Region> T.paddedAll(v: Double): T = padding(v)
fun <T : Region> T.withPadding(top: Double, right: Double, bottom: Double, left: Double): T =
    apply { padding = Insets(top, right, bottom, left) }
fun <T : Region> T.paddedSides(top: Double, right: Double, bottom: Double, left: Double): T =
    withPadding(top, right, bottom, left)

/** No padding. */
fun <T : Region> T.compact(): T = apply { padding = Insets.EMPTY }

/** Lets the region grow to the full width of its parent. */
fun <T : Region> T.stretched(): T = apply { maxWidth = Double.MAX_VALUE }

/** Lets the region grow in both directions and take the free space of a box. */
fun <T : Region> T.filled(): T = apply {
    maxWidth = Double.MAX_VALUE
    maxHeight = Double.MAX_VALUE
    VBox.setVgrow(this, Priority.ALWAYS)
    HBox.setHgrow(this, Priority.ALWAYS)
}

/** A column whose children are right-aligned. */
fun VBox.makeRightAligned(): VBox = apply { alignment = javafx.geometry.Pos.TOP_RIGHT }

/** A column of text lines that takes the free width of a row. */
fun VBox.asTextColumn(): VBox = apply {
    alignment = javafx.geometry.Pos.CENTER_LEFT
    maxWidth = Double.MAX_VALUE
    HBox.setHgrow(this, Priority.ALWAYS)
}

/** A VBox whose children take its full width. */
fun VBox.wrap(): VBox = apply { isFillWidth = true }

fun <T : Node> T.vgrow(): T = apply { VBox.setVgrow(this, Priority.ALWAYS) }
fun <T : Node> T.hgrow(): T = apply { HBox.setHgrow(this, Priority.ALWAYS) }

/** Hides the node; its place in the layout follows its visibility from now on. */
fun <T : Node> T.makeGone(): T = apply {
    if (!managedProperty().isBound) managedProperty().bind(visibleProperty())
    isVisible = false
}

// ---------------------------------------------------------------- children

fun <T : Pane> T.children(vararg nodes: Node?): T = apply { children.addAll(nodes.filterNotNull()) }
fun <T : Pane> T.withChildren(vararg nodes: Node?): T = children(*nodes)
fun <T : Pane> T.withChild(node: Node?): T = children(node)
fun <T : Pane> T.addChildren(vararg nodes: Node?): T = children(*nodes)
fun <T : Pane> T.addChildren(nodes: List<Node?>): T = children(*nodes.toTypedArray())
fun <T : Pane> T.addChilds(vararg nodes: Node?): T = children(*nodes)
fun <T : Pane> T.addChilds(nodes: List<Node?>): T = children(*nodes.toTypedArray())
/** Adds two or more children (a single argument means the plain `fill(region)` below). */
fun <T : Pane> T.fill(first: Node?, second: Node?, vararg more: Node?): T = children(first, second, *more)
fun <T : Pane> T.withRowChildren(vararg nodes: Node?): T = children(*nodes)
fun <T : Pane> T.withRowChild(node: Node?): T = children(node)
fun <T : Pane> T.withRowItems(nodes: List<Node?>): T = children(*nodes.toTypedArray())

/** A region that takes the free space of a box. */
fun spacer(): Node = Spacers.createSpacer()

// Plain (non-extension) forms, called unqualified by the query option panes.
fun <T : Node> style(node: T, vararg classes: String): T = node.styleClasses(*classes)
fun <T : Region> fill(region: T): T = region.filled()
fun <T : Pane> spacing(box: T): T = box.spacing(DEFAULT_SPACING)
fun <T : Region> margin(region: T): T = region.padding(DEFAULT_PADDING)
fun <T : Pane> addAll(pane: T, vararg nodes: Node?): T = pane.children(*nodes)

fun createSpacer(): Node = Spacers.createSpacer()

// ---------------------------------------------------------------- style classes

fun <T : Node> T.styleClasses(vararg classes: String): T = apply {
    classes.forEach { if (!styleClass.contains(it)) styleClass.add(it) }
}

fun <T : Node> T.styled(vararg classes: String): T = styleClasses(*classes)
fun <T : Node> T.withStyles(vararg classes: String): T = styleClasses(*classes)
fun <T : Node> T.withStyleClass(styleClass: String): T = styleClasses(styleClass)
fun <T : Node> T.withClasses(vararg classes: String): T = styleClasses(*classes)
fun <T : Node> T.classed(vararg classes: String): T = styleClasses(*classes)
fun <T : Node> T.applyStyles(vararg classes: String): T = styleClasses(*classes)
fun Node.addStyleClasses(vararg classes: String): Node = styleClasses(*classes)
fun GridPane.gridStyles(vararg classes: String): GridPane = styleClasses(*classes)

// ---------------------------------------------------------------- grids

fun GridPane.withHgap(v: Double): GridPane = apply { hgap = v }
fun GridPane.withVgap(v: Double): GridPane = apply { vgap = v }
fun GridPane.withGaps(h: Double = GridLayouts.HGAP, v: Double = GridLayouts.VGAP): GridPane = GridLayouts.gaps(this, h, v)
fun GridPane.setGaps(): GridPane = GridLayouts.withGaps(this)
fun GridPane.gaps(): GridPane = GridLayouts.withGaps(this)
fun GridPane.gridGap(v: Double): GridPane = GridLayouts.gap(this, v)
fun GridPane.withPadding(): GridPane = GridLayouts.withMargins(this)
fun GridPane.setPadding(): GridPane = GridLayouts.withMargins(this)
fun GridPane.withColumns(vararg sizes: Int): GridPane = GridLayouts.columns(this, *sizes)
@JvmName("withColumnsArray")
fun GridPane.withColumns(sizes: IntArray): GridPane = GridLayouts.columns(this, *sizes)
fun GridPane.columnConstraints(spec: String): GridPane = GridLayouts.columns(this, spec)
fun GridPane.columnWidths(spec: String): GridPane = GridLayouts.columns(this, spec)
fun GridPane.gridCells(vararg nodes: Node): GridPane = GridLayouts.addCells(this, *nodes)
fun GridPane.cell(node: Node, spec: String): GridPane = GridLayouts.place(this, node, spec)
fun GridPane.rowConstraints(vararg sizes: Int): GridPane = GridLayouts.rows(this, *sizes)
fun GridPane.gridPadding(v: Double, h: Double): GridPane = apply { padding = Insets(v, h, v, h) }
fun GridPane.place(node: Node, spec: String): GridPane = GridLayouts.place(this, node, spec)

// ---------------------------------------------------------------- dialogs, scenes and others

/** The layout of the custom dialog header: icon and texts in one centred row. */
fun HBox.applyHeaderLayout(): HBox = apply {
    alignment = Pos.CENTER_LEFT
    spacing = DEFAULT_SPACING
    padding = Insets(12.0, 15.0, 12.0, 15.0)
    maxWidth = Double.MAX_VALUE
}

/** Sizes the scene's window to the scene's content. */
fun Scene.adjustWindow(): Scene = apply { window?.sizeToScene() }

fun Scene.fitToScene(): Scene = adjustWindow()

/** Gives the combo box the style class of the current theme. */
fun <T> ComboBox<T>.applyTheme(): ComboBox<T> = styleClasses(if (AppTheme.current().isDark()) "dark" else "light")

/** The file name without a `.dbs` extension. */
fun File.displayName(): String = name.removeSuffix(".dbs")
