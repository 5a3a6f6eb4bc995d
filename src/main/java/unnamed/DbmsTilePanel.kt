/*
 * Shows a filterable grid of DBMS tiles and reports the user's pick through onSelect as a DBMS id
 * and an optional connector. Each change to the filter text, design mode or the show-all flag
 * rebuilds every tile through refreshTiles. A click either reports at once, in design mode or for
 * a DBMS with no saved connectors, or opens a menu of saved connectors plus a new-connection
 * entry. Every path ends in openConnection, which loads the DBMS outside design mode before
 * calling onSelect.
 */
package unnamed

import com.alravia.dbschema.dbms.Dbms
import com.alravia.dbschema.schema.Connector
import com.alravia.dbschema.schema.ConnectorManager
import javafx.geometry.Side
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.ContentDisplay
import javafx.scene.control.ContextMenu
import javafx.scene.control.MenuItem
import javafx.scene.control.ScrollPane
import javafx.scene.control.SeparatorMenuItem
import javafx.scene.control.TextField
import javafx.scene.layout.Priority
import javafx.scene.layout.TilePane
import javafx.scene.layout.VBox
import javafx.scene.text.TextAlignment

public class DbmsTilePanel(mode: ConnectorScope, onSelect: (String?, Connector?) -> Unit) : VBox() {
	private val texts: DialogHelper
	private val onSelect: (String?, Connector?) -> Unit
	private val filterField: TextField

	private val tiles = TilePane()
	private val dbmsIds: MutableList<String> = Dbms.getNames("LogicalDesign")

	/**
	 * Starts true only for ConnectorScope.ALL; the All Databases tile sets it to true, and nothing
	 * here sets it back to false.
	 */
	private var showAll = mode == ConnectorScope.ALL

	var designMode = false
		set(designMode) {
			// Refreshes only on a real change, because the filter also depends on design mode.
			if (field != designMode) {
				field = designMode
				refreshTiles()
			}
		}

	/** The welcome window's design mode (ModeSelector passes the design button's state). */
	fun isDesignMode() = designMode

	init {
		this.texts = DialogHelper(DbmsTilePanel::class, this)
		this.onSelect = onSelect

		// Must be assigned before the listener and the first refreshTiles below, because
		// refreshTiles reads its text.
		this.filterField = LayoutUtils.findByStyle(texts.lookup("filterField"), "search-field") as TextField

		tiles.setPrefTileWidth(116.0)
		tiles.setPrefTileHeight(84.0)
		tiles.setHgap(8.0)
		tiles.setVgap(8.0)

		// With fitToWidth and no horizontal bar, the tile pane takes the viewport's width and
		// wraps its 116 by 84 tiles into rows instead of scrolling sideways.
		val scroller = ScrollPane(tiles)
		scroller.setFitToWidth(true)
		scroller.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER)
		scroller.getStyleClass().add("dbms-grid")
		VBox.setVgrow(scroller, Priority.ALWAYS)

		filterField.textProperty().addListener { _, _, _ -> refreshTiles() }
		refreshTiles()

		LayoutUtils.setPadding(this)
		getChildren().addAll(filterField, scroller)
	}

	private fun refreshTiles() {
		val filtered: MutableList<String> = DbmsNameFilter.filterDatabaseNames(dbmsIds, filterField.getText(), showAll, designMode)

		// Each rebuild makes new buttons and handlers; none from an earlier refresh are reused.
		tiles.getChildren().clear()
		for (dbmsId in filtered) {
			tiles.getChildren().add(createDbmsButton(dbmsId))
		}
		// In the unfiltered overview the "All Databases" tile opens the full list; hide it
		// once the list shows everything, or while the user is narrowing the list.
		if (!showAll) {
			val query = filterField.getText()
			if (query == null || query.isBlank()) {
				tiles.getChildren().add(createAllDatabasesButton())
			}
		}
	}

	private fun createDbmsButton(dbmsId: String): Button {
		val button: Button
		// The LogicalDesign id gets localized text and icon, with the button taken from the built
		// tile by its logical-design style; other ids show the id itself with a DBMS icon of size
		// 32.0.
		if ("LogicalDesign" == dbmsId) {
			val tile = createTileButton(texts.getText("logicalDesign.text"), IconFactory.create(texts.iconOf("logicalDesign")))
			button = LayoutUtils.findByStyle(tile, "logical-design") as Button
		}
		else {
			button = createTileButton(dbmsId, IconFactory.createDbmsIcon(dbmsId, 32.0))
		}
		// The clicked tile itself is the anchor, so the connector menu opens just below it.
		button.setOnAction { _ -> onTileClicked(dbmsId, button) }
		return button
	}

	private fun createAllDatabasesButton(): Button {
		val button = createTileButton(texts.getText("allDatabases.text"), IconFactory.create(Icons.allDatabases().createGraphic()))
		button.setOnAction { _ -> onAllDatabasesClicked() }
		return button
	}

	private fun createTileButton(text: String?, icon: Node?): Button {
		val button = Button(text, icon)
		button.getStyleClass().add("dbms-tile")
		// Mnemonic parsing is off so an underscore in a DBMS or connector name shows as itself
		// instead of marking a shortcut key.
		button.setMnemonicParsing(false)
		button.setContentDisplay(ContentDisplay.TOP)
		button.setMaxWidth(Double.MAX_VALUE)
		button.setMaxHeight(Double.MAX_VALUE)
		button.setWrapText(true)
		button.setTextAlignment(TextAlignment.CENTER)
		button.setTooltip(DialogHelper.tooltipFor(text))
		return button
	}

	private fun showConnectorMenu(dbmsId: String, anchor: Node) {
		val connectors: MutableList<Connector> = ConnectorManager.getConnectors(dbmsId)
		// With no saved connectors the menu is skipped and onSelect gets a null connector, just as
		// New Connection gives.
		if (connectors.isEmpty()) {
			openConnection(dbmsId, null)
			return
		}
		val menu = ContextMenu()
		for (connector in connectors) {
			val entry = MenuItem(connector.name, Components.connectorIcon().createGraphic())
			entry.setMnemonicParsing(false)
			entry.setOnAction { _ -> onConnectorChosen(dbmsId, connector) }
			menu.getItems().add(entry)
		}
		// Saved connectors appear in the order getConnectors returns, followed by a separator and
		// the New Connection entry.
		menu.getItems().add(SeparatorMenuItem())
		menu.getItems().add(texts.createMenuItem("newConnection") { onNewConnection(dbmsId) })
		menu.show(anchor, Side.BOTTOM, 0.0, 0.0)
	}

	private fun openConnection(dbmsId: String, connector: Connector?) {
		// In design mode the DBMS is not loaded here before onSelect runs.
		if (!designMode) {
			Dbms.load(dbmsId)
		}
		onSelect(dbmsId, connector)
	}

	private fun onAllDatabasesClicked() {
		showAll = true
		refreshTiles()
	}

	private fun onTileClicked(dbmsId: String, anchor: Node) {
		// Design mode skips the connector menu and always reports no connector.
		if (designMode) {
			openConnection(dbmsId, null)
		}
		else {
			showConnectorMenu(dbmsId, anchor)
		}
	}

	private fun onConnectorChosen(dbmsId: String, connector: Connector) {
		openConnection(dbmsId, connector)
	}

	private fun onNewConnection(dbmsId: String) {
		openConnection(dbmsId, null)
	}

	companion object
}
