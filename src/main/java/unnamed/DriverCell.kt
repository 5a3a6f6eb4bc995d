/*
 * A JavaFX list cell that draws each entry of the driver update dialog's list either as an
 * upper-cased section heading or as a driver row with checkbox, icon, name and version details.
 * Its controls are built once per cell and reused for whatever item the ListView assigns next.
 * updateItem always clears the text, the graphic, the status style classes and the previous
 * checkbox binding before filling in the new item. The dialog supplies localized text through rx
 * and the shared set of status style classes to strip.
 */
package unnamed

import javafx.geometry.Pos
import javafx.scene.control.CheckBox
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.VBox

internal class DriverCell(private val dialog: DriverUpdateDialog) : ListCell<DriverListItem>() {
    private val headingLabel = Label()
    /**
     * The heading label is followed by a rule region that grows to take the remaining row width.
     */
    private val headingBox = HBox().makeSpacing(9.0).makeAlignment(Pos.CENTER_LEFT).addChilds(
        listOf(
            headingLabel,
            Region().also {
                it.styleClass.add("driver-heading-rule")
                HBox.setHgrow(it, Priority.ALWAYS)
            })
    )
    private val selectBox = CheckBox()
    private val iconLabel = Label().also { it.styleClass.add("driver-icon") }
    private val nameLabel = Label().also { it.styleClass.add("driver-name") }
    private val versionLabel = Label().also { it.styleClass.add("driver-version") }
    private val arrowLabel = Label("→").also { it.makeGone() }
    private val newVersionLabel = Label().also { it.makeGone() }
    private val restartLabel = Label().also {
        it.styleClass.add("text-green")
        it.alignment = Pos.BASELINE_RIGHT
        it.makeGone()
    }
    private val backupLabel = Label().also {
        it.styleClass.add("text-gray")
        it.alignment = Pos.BASELINE_RIGHT
        it.makeGone()
    }

    /**
     * Row layout: checkbox, icon and name on the left, then a spacer pushing a right-hand column
     * with the local-to-remote version line, the restart note and the backup note, which
     * bindDriver shows or hides per driver.
     */
    private val rowBox = HBox().makeSpacing(12.0).makeAlignment(Pos.CENTER_LEFT).addChilds(
        listOf(
            selectBox,
            iconLabel,
            nameLabel,
            createSpacer(),
            VBox(
                HBox().makePadding().makeAlignment(Pos.BASELINE_RIGHT).addChilds(listOf(versionLabel, arrowLabel, newVersionLabel)),
                restartLabel,
                backupLabel
            ).makeRightAligned()
        )
    )

    /**
     * The driver whose selected property is currently bound to selectBox, kept so unbindDriver can
     * detach exactly that binding.
     */
    private var driver: DriverInfo? = null

    /**
     * An empty cell always counts as changed, so updateItem runs again even when the old and new
     * items compare equal.
     */
    override fun isItemChanged(oldItem: DriverListItem?, newItem: DriverListItem?): Boolean = isEmpty || super.isItemChanged(oldItem, newItem)

    override fun updateItem(item: DriverListItem?, empty: Boolean) {
        super.updateItem(item, empty)
        text = null
        graphic = null

        // Cells are recycled, so a status class such as pending-update left from the previous item
        // must go before the new item is drawn.
        styleClass.removeIf { isStatusStyle(it) }
        unbindDriver()

        // Empty or null items stay blank after the cleanup above.
        if (empty || item == null) return

        when (item) {
            is HeadingItem -> setHeading(item)
            is DriverItem -> bindDriver(item.driver())
        }
    }

    private fun setHeading(heading: HeadingItem) {
        headingLabel.text = when (heading.kind()) {
            HeadingKind.AVAILABLE -> dialog.rx.text("heading.available.text")
            HeadingKind.UP_TO_DATE -> dialog.rx.text("heading.upToDate.text", heading.count().toString())
        }.uppercase()
        styleClass.add("driver-heading")
        graphic = headingBox
    }

    private fun bindDriver(driver: DriverInfo) {
        selectBox.isSelected = driver.selectedProperty().value
        // Two-way binding makes clicks on the checkbox mark the driver and external changes, such
        // as select-all, tick the checkbox.
        selectBox.selectedProperty().bindBidirectional(driver.selectedProperty())
        this.driver = driver
        iconLabel.graphic = DbmsIcons.iconFor(driver.driverName(), 24.0)
        nameLabel.text = driver.driverName()

        val currentVersion = driver.localVersion().toString()
        // A local version that prints as "0" is shown as the localized unknown-version text
        // instead.
        versionLabel.text = if ("0" == currentVersion) dialog.rx.text("localVersion.unknown.text") else currentVersion
        val hasRemoteVersion = driver.hasRemoteVersion()
        arrowLabel.isVisible = hasRemoteVersion
        newVersionLabel.isVisible = hasRemoteVersion
        newVersionLabel.text = driver.remoteVersion()?.toString() ?: ""
        // The green class is removed before it may be added again, so a reused cell neither keeps
        // it for a driver with no update nor stacks duplicates.
        newVersionLabel.styleClass.removeIf { isGreenStyle(it) }
        if (driver.hasUpdate()) {
            newVersionLabel.styleClass.add("text-green")
        }
        restartLabel.isVisible = driver.needsRestart()
        restartLabel.text = "After restart: " + driver.restartVersion()

        backupLabel.isVisible = driver.hasBackup()
        backupLabel.text = dialog.rx.text("backupVersion.text", (driver.backupVersion()?.toString() ?: ""))
        // Exactly one status class is added per driver row; both are in the dialog's status set,
        // so the next updateItem strips them.
        styleClass.add(if (driver.hasUpdate()) "pending-update" else "up-to-date")
        graphic = rowBox
    }

    private fun unbindDriver() {
        // Unbinding must use the stored driver's property; otherwise the reused checkbox would
        // keep toggling a driver it no longer shows.
        driver?.let { selectBox.selectedProperty().unbindBidirectional(it.selectedProperty()) }
        driver = null
    }

    private fun isStatusStyle(styleClass: String): Boolean = DriverUpdateDialog.STATUS_STYLE_CLASSES.contains(styleClass)

    private fun isGreenStyle(styleClass: String): Boolean = "text-green" == styleClass
}
