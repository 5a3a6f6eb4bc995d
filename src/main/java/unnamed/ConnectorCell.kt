/*
 * Renders one Connector as a list row with a visibility toggle, name and badges, URL, a status dot
 * with envoy counts, and row action buttons. The controls are built once as fields and nested into
 * rootBox. updateItem refills them for whichever connector the reused cell now shows, then
 * installs rootBox as the graphic. Each button reads the cell's current item at click time and
 * passes it, together with the owning list, to a ConnectorList function.
 */
package unnamed

import com.alravia.dbschema.schema.Connector
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.layout.HBox
import javafx.scene.layout.Region
import javafx.scene.layout.VBox

class ConnectorCell(private val connectorList: ConnectorList) : ListCell<Connector>() {
    /**
     * The click reads the cell's item at that moment rather than when the button was built, so a
     * reused cell acts on the connector it currently shows, and an empty cell does nothing. The
     * tooltip is created here with no text, and updateVisibilityButton later sets its text
     * directly.
     */
    private val visibilityButton: Button = Button().apply {
        styleClass.add("row-action")
        tooltip = DialogHelper.tooltips.create(null)
        setOnAction { this@ConnectorCell.item?.let { ConnectorList.toggleVisibility(connectorList, it) } }
    }

    private val nameLabel: Label = DialogUtil.styled(Label(), "font-bold")
    private val badgeBox: HBox = LayoutUtils.aligned(LayoutUtils.spaced(HBox()), Pos.CENTER_LEFT)
    private val urlLabel: Label = DialogUtil.styled(
        Label(),
        "monospaced", "text-muted", "font-sm"
    )

    private val statusDot: Region =
        LayoutUtils.styled(
            Region(),
            "status-dot"
        )
    private val statusLabel: Label = Label()

    private val envoyLabel: Label = DialogUtil.styled(Label(), "text-muted")

    private val statusBox: HBox = LayoutUtils.withChildren(
        LayoutUtils.aligned(LayoutUtils.spaced(HBox()), Pos.CENTER_LEFT),
        statusDot, statusLabel, envoyLabel
    ).apply {
        // Equal minimum and preferred widths give the status column the same 190-pixel width in
        // every row, so the action buttons line up vertically.
        minWidth = 190.0
        prefWidth = 190.0
    }


    private val actionBox: HBox = LayoutUtils.withChildren(
        LayoutUtils.aligned(LayoutUtils.spaced(HBox()), Pos.CENTER_RIGHT),
        createActionButton("editConnection") { connection ->
            ConnectorList.edit(
                connectorList,
                connection
            )
        },
        createActionButton("cloneConnection") { connection ->
            ConnectorList.clone(
                connectorList,
                connection
            )
        },
        createActionButton("disconnect") { connection ->
            ConnectorList.disconnect(
                connectorList,
                connection
            )
        },
        createActionButton("deleteConnection") { connection ->
            ConnectorList.delete(
                connectorList,
                connection
            )
        }
    ).apply {
        // Row actions appear only on the selected or hovered row, never cut short. The row's hover
        // is read, as the box itself takes no mouse events while hidden.
        visibleProperty().bind(selectedProperty().or(this@ConnectorCell.hoverProperty()))
        minWidth = Region.USE_PREF_SIZE
    }

    /**
     * The VBox holding name and URL grows into free width, and the spacer keeps the status and
     * action boxes pushed to the right edge.
     */
    private val rootBox: HBox = LayoutUtils.withChildren(
        LayoutUtils.aligned(LayoutUtils.spacedBox(HBox()), Pos.CENTER_LEFT),
        visibilityButton,
        LayoutUtils.growWidth(
            VBox(
                LayoutUtils.withChildren(
                    LayoutUtils.aligned(LayoutUtils.spaced(HBox()), Pos.CENTER_LEFT),
                    nameLabel,
                    badgeBox
                ),
                urlLabel
            )
        ),
        LayoutUtils.spacer(),
        statusBox,
        actionBox
    )

    init {
        // As wide as the list, not as its content: the name and URL shorten instead of the row scrolling.
        prefWidth = 0.0
    }

    /**
     * An empty cell always reports a change. When an empty cell is filled again with an item equal
     * to its old one, updateItem still runs and rebuilds the row.
     */
    override fun isItemChanged(oldItem: Connector?, newItem: Connector?): Boolean {
        return isEmpty || super.isItemChanged(oldItem, newItem)
    }

    override fun updateItem(connection: Connector?, empty: Boolean) {
        super.updateItem(connection, empty)
        // Text and graphic are cleared before the early return, so empty or null rows show nothing
        // left over from a previous connector.
        text = null
        graphic = null
        if (empty || connection == null) return
        updateVisibilityButton(connection)
        nameLabel.text = connection.name
        urlLabel.text = connection.url
        updateBadges(connection)
        updateStatus(connection)
        // The graphic is attached only after every label, badge and status has been filled for
        // this connector.
        graphic = rootBox
    }

    private fun updateVisibilityButton(connection: Connector) {
        // A visible connector shows the open-eye icon and the "hide" tooltip, so the tooltip names
        // what a click will do. A new icon node is created on each update.
        visibilityButton.graphic = (if (connection.isVisibleInMenu) AppUi.icons.eye() else AppUi.icons.eyeOff()).create()
        visibilityButton.tooltip.text = if (connection.isVisibleInMenu) connectorList.rx.text("visibleInMenu.hide.tooltip")
        else connectorList.rx.text("visibleInMenu.show.tooltip")
    }

    private fun updateBadges(connection: Connector) {
        // setAll replaces the whole badge list, so a reused cell keeps no badges from its earlier
        // connector.
        badgeBox.children.setAll(
            ConnectorBadge.badgesFor(connection.environment, connection.isSshEnable, connection.needsEdit())
                .map(::createBadge)
        )
    }

    private fun createBadge(badge: ConnectorBadge): Label = Label(connectorList.rx.text(badge.labelKey()), badgeIcon(badge)).apply {
        styleClass.addAll("badge", badge.cssClass())
    }

    /**
     * Only the SSH and SETUP_NEEDED badges carry an icon; every other badge is text only.
     */
    private fun badgeIcon(badge: ConnectorBadge): Node? =
        when (badge) {
            ConnectorBadge.SSH          -> AppUi.icons.ssh().create()
            ConnectorBadge.SETUP_NEEDED -> AppUi.icons.setup().create()
            else                        -> null
        }


    private fun updateStatus(connection: Connector) {
        statusLabel.text = connection.statusString
        val activeEnvoys = connection.activeEnvoyCount
        val idleEnvoys = connection.idleEnvoyCount
        envoyLabel.text = envoyStatusText(activeEnvoys, idleEnvoys)
        // All known status classes are stripped first, so the dot ends up with at most one of them
        // even when the cell is reused.
        statusDot.styleClass.removeIf { it in ConnectorList.statusStyleClasses() }
        // a connection without any envoys gets no status style
        val statusStyle = when {
            // needsEdit is checked first, so a connection that needs editing shows a warning
            // whatever its envoy counts are. For example, 0 active and 0 idle with needsEdit gives
            // "status-warning", while 2 active and 0 idle without it gives "status-ok".
            connection.needsEdit() -> "status-warning"
            activeEnvoys <= 0 && idleEnvoys <= 0 -> null
            else -> "status-ok"
        }
        statusStyle?.let { statusDot.styleClass.add(it) }
    }

    private fun envoyStatusText(activeEnvoys: Int, idleEnvoys: Int): String =
        when {
            // Counts of 2 active and 1 idle pick the combined text with arguments "2" and "1".
            // Zero or negative counts in both give an empty label.
            activeEnvoys > 0 && idleEnvoys > 0 -> connectorList.rx.text("envoys.activeAndIdle.text", activeEnvoys.toString(), idleEnvoys.toString())
            activeEnvoys > 0 -> connectorList.rx.text("envoys.active.text", activeEnvoys.toString())
            idleEnvoys > 0 -> connectorList.rx.text("envoys.idle.text", idleEnvoys.toString())
            else -> ""
        }

    /**
     * rx.localize fills the button from the resource key. Like the visibility button, the handler
     * resolves the connector at click time.
     */
    private fun createActionButton(key: String, action: (Connector) -> Unit): Button = Button().apply {
        styleClass.add("row-action")
        connectorList.rx.localize(key, this, false)
        setOnAction { this@ConnectorCell.item?.let(action) }
    }
}
