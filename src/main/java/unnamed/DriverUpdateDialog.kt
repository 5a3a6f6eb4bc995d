/*
 * A modal dialog listing the installed JDBC drivers, with actions to update, ignore a version or
 * restore a backup. The constructor registers two action flags computed from the current drivers
 * list and then starts DriverLoadTask, which later fills drivers, driverList and the summary
 * header. Until that task succeeds, drivers is empty, so both flags are false. Each action returns
 * a task gated by a flag, and refreshButtons must run after selection changes so the flags and the
 * update button label are re-evaluated.
 */
package unnamed

import com.alravia.dbschema.dbms.Dbms
import javafx.concurrent.Task
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.ButtonBar
import javafx.scene.control.CheckBox
import javafx.scene.control.Label
import javafx.scene.control.ListView
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.stage.Modality
import javafx.stage.Window
import org.apache.logging.log4j.LogManager

class DriverUpdateDialog(window: Window) : BaseDialog(window, Modality.APPLICATION_MODAL) {
    private var updateButton: Button? = null

    /**
     * Replaced by DriverLoadTask on success; read by the flags, the select-all box and
     * refreshButtons.
     */
    internal var drivers: List<DriverInfo> = emptyList()
    private val summaryLabel = Label().also { it.styleClass.add("summary-title") }

    private val detailLabel = Label().also {
        it.styleClass.add("text-gray")
        it.makeGone()
    }

    /**
     * Pushes the box's state to every loaded driver; each driver's listener then calls
     * refreshButtons. The load task later resets it to whether any drivers exist.
     */
    internal val selectAllBox = CheckBox().apply {
        isSelected = true
        setOnAction {
            drivers.forEach { it.selectedProperty().value = isSelected }
        }
    }

    internal val driverList = ListView<DriverListItem>().apply {
        styleClass.add("driver-list")
        placeholder = rx.label("summary.noDrivers")
        // Each cell receives this dialog for localized text.
        setCellFactory { DriverCell(this@DriverUpdateDialog) }
    }

    override fun createContentPane(): Node {
        driverList.setPrefSize(850.0, 470.0)
        VBox.setVgrow(driverList, Priority.ALWAYS)
        return VBox().makeSpacing(0.0).addChilds(buildHeader(), driverList)
    }

    private fun buildHeader(): Node {
        val badge = Label(null, IconFactory.badgeIcon().toNode()).also {
            it.styleClass.add("summary-badge")
        }
        selectAllBox.text = rx.text("selectAll.text")

        return HBox().makeSpacing(12.0).makeAlignment(Pos.CENTER_LEFT).addChilds(
            listOf(
                badge,
                VBox(summaryLabel, detailLabel).asTextColumn(),
                createSpacer(),
                selectAllBox
            )
        ).also { it.padding = Insets(4.0, 2.0, 14.0, 2.0) }
    }

    /**
     * Picks one state from the drivers and fills both labels; with 5 drivers of which 2 have
     * updates, the title gets "2" and "5". For NO_DRIVERS the detail label is emptied and hidden.
     */
    internal fun updateSummary(drivers: List<DriverInfo>) {
        val status = SummaryState.of(drivers)
        summaryLabel.text = when (status) {
            SummaryState.NO_DRIVERS -> rx.text("summary.noDrivers.text")
            SummaryState.SERVER_UNREACHABLE -> rx.text("summary.serverUnreachable.text")
            SummaryState.UPDATES_AVAILABLE -> rx.text("summary.updates.text", drivers.count { it.hasUpdate() }.toString(), drivers.size.toString())
            SummaryState.UP_TO_DATE -> rx.text("summary.upToDate.text")
        }
        val detail = when (status) {
            SummaryState.NO_DRIVERS -> null
            SummaryState.SERVER_UNREACHABLE -> rx.text("summary.serverUnreachable.detail.text")
            SummaryState.UPDATES_AVAILABLE -> rx.text("summary.updates.detail.text")
            SummaryState.UP_TO_DATE -> rx.text("summary.upToDate.detail.text")
        }
        detailLabel.text = detail ?: ""
        detailLabel.isVisible = detail != null
    }

    init {
        // The flags are lambdas over drivers, so they reflect whichever list is current each time
        // the flags are evaluated.
        rx.addFlag("canUpdate") { hasUpdatableDriver() }
        rx.addFlag("canRestoreBackup") { hasRestorableDriver() }
        rx.runTask(DriverLoadTask(this))
    }

    override fun createButtons() {
        addActionButton("ignore", ButtonBar.ButtonData.LEFT)
        addActionButton("restoreBackup", ButtonBar.ButtonData.LEFT)
        // The update button is kept so refreshButtons can relabel it with the selection count.
        updateButton = addActionButton("update")
        addCloseButton()
    }

    override fun apply(): DialogResult = DialogResult.CLOSE

    internal fun refreshButtons() {
        val count = drivers.count { it.isMarkedForUpdate() }
        // A count of exactly 1 uses the singular text; any other count, 0 included, uses the
        // plural text with the number.
        updateButton?.text = if (1 == count) rx.text("update.one.text") else rx.text("update.many.text", count.toString())
        rx.updateFlags()
    }

    @FxAction("canUpdate")
    fun update(): Task<*> = UpdateDriversTask(this)

    @FxAction("canRestoreBackup")
    fun restoreBackup(): Task<*> = RestoreBackupTask(this)

    /**
     * Ignoring shares the canUpdate flag, so it is enabled only while at least one driver is
     * marked for update.
     */
    @FxAction("canUpdate")
    fun ignore(): Task<*> = IgnoreVersionTask(this)

    /**
     * Stores the driver's remote version as the version to ignore for the DBMS found by driver
     * name and saves its settings root; without a remote version nothing changes.
     */
    internal fun ignoreDriverVersion(driver: DriverInfo) {
        val version = driver.remoteVersion() ?: return
        val dbms = Dbms.forName(driver.driverName())
        dbms.driverVersionToIgnore.set(version.toString())
        dbms.root.save()

    }

    @FxAction
    fun executeStartupActions(): Task<*> = StartupActionsTask(this)

    private fun hasUpdatableDriver(): Boolean = drivers.any { it.isMarkedForUpdate() }
    private fun hasRestorableDriver(): Boolean = drivers.any { it.isMarkedForRestore() }


    companion object {
        internal val LOG = LogWrapper(LogManager.getLogger(loggerNameOf(Companion::class.java)))

        /**
         * DriverCell strips these on every update, so any status class a cell adds must be listed
         * here or reused cells keep stale styling.
         */
        internal val STATUS_STYLE_CLASSES = setOf("driver-heading", "pending-update", "up-to-date")
    }
}
