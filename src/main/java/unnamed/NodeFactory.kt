package unnamed

import javafx.scene.Node
import javafx.scene.layout.Region

/**
 * Makes the nodes of one icon: a plain region with the style classes `icon` and the icon's name,
 * plus the classes a caller gives (size, colour...). The stylesheets draw it; without a rule it is
 * a blank 16 px placeholder.
 */
open class NodeFactory(val name: String) : NodeBuilder {
    override fun build(vararg args: String): Node = Region().also { region ->
        region.styleClass.addAll("icon", name)
        args.filter { it.isNotEmpty() }.forEach { if (!region.styleClass.contains(it)) region.styleClass.add(it) }
        region.setPrefSize(16.0, 16.0)
        region.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE)
    }

    fun create(vararg styleClasses: String): Node = build(*styleClasses)
    fun createIcon(vararg styleClasses: String): Node = build(*styleClasses)
    fun createNode(vararg styleClasses: String): Node = build(*styleClasses)
    fun toNode(vararg styleClasses: String): Node = build(*styleClasses)
    fun graphic(vararg styleClasses: String): Node = build(*styleClasses)
    fun createGraphic(vararg styleClasses: String): Node = build(*styleClasses)
    fun icon(vararg styleClasses: String): Node = build(*styleClasses)
    fun node(vararg styleClasses: String): Node = build(*styleClasses)

    companion object {
        @JvmStatic fun enabledIcon() = NodeFactory("enabled-icon")
        @JvmStatic fun disabledIcon() = NodeFactory("disabled-icon")
    }
}

/** The application's icons. */
object AppUi {
    @JvmField val instance = AppUi

    /** Small icons used in lists and popovers. */
    @JvmStatic val icons = IconSet()
    @JvmStatic val nodeFactory = NodeFactory("node-icon")

    class IconSet : NodeFactory("icons-icon") {
        fun badge() = NodeFactory("badge-icon")
        fun closeIcon() = NodeFactory("close-icon")
        fun nextIcon() = NodeFactory("next-icon")
        fun eye() = NodeFactory("eye-icon")
        fun eyeOff() = NodeFactory("eye-off-icon")
        fun setup() = NodeFactory("setup-icon")
        fun ssh() = NodeFactory("ssh-icon")
    }

    /** Icons of the sheet editor's tool bar. */
    object IconLibraryInstance {
        @JvmStatic fun mergeIcon() = NodeFactory("merge-icon")
        @JvmStatic fun splitIcon() = NodeFactory("split-icon")
        @JvmStatic fun removeIcon() = NodeFactory("remove-icon")
    }

    @JvmStatic fun newDiagramIcon() = NodeFactory("new-diagram-icon")
    @JvmStatic fun diagramIcon() = NodeFactory("diagram-icon")
    @JvmStatic fun helpIcon() = NodeFactory("help-icon")
    @JvmStatic fun supportIcon() = NodeFactory("support-icon")
    @JvmStatic fun headerIcon() = NodeFactory("header-icon")
    @JvmStatic fun headerIcons() = NodeFactory("header-icons")
    @JvmStatic fun tabIcon() = NodeFactory("tab-icon")
    @JvmStatic fun aiAnswerIcon() = NodeFactory("ai-answer-icon")
    @JvmStatic fun diagramPreviewIcon() = NodeFactory("diagram-preview-icon")
}

/** Icons of the shared widgets. */
object Components {
    @JvmField val instance = Components

    @JvmStatic val fileIcons = NodeFactory("file-icon")

    @JvmStatic fun badges() = NodeFactory("badge")
    @JvmStatic fun bulletIcon() = NodeFactory("bullet-icon")
    @JvmStatic fun arrowIcon() = NodeFactory("arrow-icon")
    @JvmStatic fun arrow() = arrowIcon()
    @JvmStatic fun current() = NodeFactory("current-icon")
    @JvmStatic fun editIcon() = NodeFactory("edit-icon")
    @JvmStatic fun checkIcon() = NodeFactory("check-icon")
    @JvmStatic fun crossIcon() = NodeFactory("cross-icon")
    @JvmStatic fun connectorIcon() = NodeFactory("connector-icon")
}

/** Style classes given to icons and badges. */
object ConstraintLabels {
    @JvmField val instance = ConstraintLabels

    @JvmStatic val placeholder = "placeholder"

    @JvmStatic fun accentStyle() = "icon-accent"
    @JvmStatic fun sizeStyle() = "icon-sm"
    @JvmStatic fun leading() = "icon-leading"
    @JvmStatic fun linkIcon() = "icon-link"
    @JvmStatic fun checkColor() = "icon-success"
    @JvmStatic fun crossColor() = "icon-danger"
    @JvmStatic fun iconSize() = "icon-md"
    @JvmStatic fun enabledStyle() = "icon-enabled"
    @JvmStatic fun disabledStyle() = "icon-disabled"
    @JvmStatic fun iconStyle() = "icon-state"
    @JvmStatic fun proBadge() = "badge-pro"
}

/** Icons of the licence and security dialogs and the DBMS picker. */
object Icons {
    @JvmStatic fun aiAccount(): Node = NodeFactory("ai-account-icon").create()
    @JvmStatic fun lock(): Node = NodeFactory("lock-icon").create()
    @JvmStatic fun chevronRight() = NodeFactory("chevron-right-icon")
    @JvmStatic fun user() = NodeFactory("user-icon")
    @JvmStatic fun role() = NodeFactory("role-icon")
    @JvmStatic fun remove() = NodeFactory("remove-icon")
    @JvmStatic fun allDatabases() = NodeFactory("all-databases-icon")
}

/** Icons named in text resources (`<key>.icon`). */
object IconRegistry {
    /** The icon [name], or null for a blank name. */
    @JvmStatic fun byName(name: String?): Node? = name?.takeIf { it.isNotBlank() }?.let { NodeFactory(it).create() }
}

/** Icons of the connection settings. */
object Glyphs {
    @JvmStatic fun visibility() = NodeFactory("visibility-icon")
    @JvmStatic fun ui() = NodeFactory("ui-icon")
}

/** Icons of the AI panel. */
object IconLibrary {
    @JvmStatic fun suggestionsIcon() = NodeFactory("suggestions-icon")
}

/** Icons of tiles and badges. */
object IconFactory {
    /** A node for an icon spec: a node is used as it is, any other value names the icon. */
    @JvmStatic fun create(spec: Any?): Node = spec as? Node ?: NodeFactory(spec?.toString() ?: "blank").create()

    /** The icon of the DBMS [dbmsId] at [size] pixels. */
    @JvmStatic fun createDbmsIcon(dbmsId: String, size: Double): Node =
        NodeFactory("dbms-icon").create(dbmsId.lowercase()).also { (it as Region).setPrefSize(size, size) }

    @JvmStatic fun badgeIcon() = NodeFactory("badge-icon")
}

/** Style classes of icons. */
object StyleClasses {
    @JvmStatic fun base() = "icon-base"
    @JvmStatic fun accent() = "icon-accent"
}

object IconStyles {
    @JvmStatic fun secondary() = "icon-secondary"
}
