/*
 * Supplies the menu actions for the main and welcome windows, building on LicenseBanner's licence
 * button. The constructor reads the stored UI scale and registers named flags on rx. Actions refer
 * to those flags by name through their `selected` and `enabled` attributes. Actions that leave the
 * root window go through hideAndRun, which hides that window and defers the work with
 * Platform.runLater. setUiScale keeps the uiScale field and the stored setting in step, and
 * refresh re-evaluates the flags and the licence button. The companion handles session-end
 * notification and the session log upload.
 */
package unnamed

import com.alravia.dbschema.schema.Connector
import com.alravia.dbschema.schema.Project
import com.alravia.dbschema.tips.tips.DbsTips
import com.alravia.dbschema.tips.tips.QuickTour
import java.time.Duration
import javafx.application.Platform
import javafx.scene.Scene
import javafx.stage.Stage
import org.apache.logging.log4j.LogManager

@Suppress("ComponentOrientation")
class MainMenu(
    scene: Scene,
    private val flowHost: DialogHelper,
    private val rootScene: Scene? = null,
    purchaseButton: PurchaseButton? = null,
    showAbout: Boolean = false,
    private val entryName: String
) : LicenseBanner(scene, purchaseButton, showAbout) {
    /**
     * A helper of its own, separate from the inherited messages; flags are registered and actions
     * looked up on it, and helper() exposes it.
     */
    val rx: DialogHelper = DialogHelper(MainMenu::class, this)

    fun helper(): DialogHelper = rx
    /**
     * The flag lambdas read this field each time flags update, so changing it moves the checked
     * scale item.
     */
    private var uiScale: String

    init {
        // Falls back to "100%" when unset, which matches setUiScale removing the key for 100%.
        uiScale = AppSettings.get("UIScaling", "100%")

        // Flag names must match the `selected` strings on the uiScale actions below.
        rx.addFlag("flagUiScale90") { uiScale == "90%" }
        rx.addFlag("flagUiScale100") { uiScale == "100%" }
        rx.addFlag("flagUiScale125") { uiScale == "125%" }
        rx.addFlag("flagUiScale150") { uiScale == "150%" }
        rx.addFlag("flagUiScale175") { uiScale == "175%" }
        rx.addFlag("flagUiScale200") { uiScale == "200%" }
        rx.addFlag("flagUiScale300") { uiScale == "300%" }
        rx.addFlag("flagUiScale400") { uiScale == "400%" }
        // Re-evaluated at each updateFlags, so a licence change reaches this item only after
        // refresh.
        rx.addFlag("flagCanDetabulate") { hasFullAccess() }
        // Fills the licence button at construction; without a purchase button the call returns at
        // once.
        updateLicenseButton()
    }

    @FxAction
    fun theme() {
        ConnectorDialogsTheme(scene).showDialog()
    }

    @FxAction
    fun intabulare() {
        LicenseDialog(scene).showDialog()
    }

    /**
     * The item is enabled only while hasFullAccess() was true at the last flag update.
     */
    @FxAction(enabled = "flagCanDetabulate")
    @Suppress("unused")
    fun detabulare() {
        DetabulateDialog(scene).showDialog()
    }

    @FxAction
    fun technicalSupport() {
        ConfigDialog(scene.window).showDialog()
    }

    @FxAction
    fun outputLogs() {
        ThreadDumper(scene)
    }


    @FxAction
    fun aboutDialog() {
        // `!!` throws if the scene has no window.
        AboutDialog(scene.window!!).showDialog()
    }


    @FxAction
    fun documentation() {
        Browsers.browse(scene, DocumentationUrls.baseUrl)
    }

    @FxAction
    fun dataPrivacy() {
        Browsers.browse(scene, DocumentationUrls.dataPrivacyUrl)
    }

    @FxAction
    fun upgradeProToArchitect() {
        val url = AppContext.upgradeUrl()
        // Does nothing when no upgrade URL is available.
        if (url != null) Browsers.browse(scene, url)
    }

    @FxAction
    fun quickTour() {
        TipsViewer(scene, QuickTour(TipsCategory.QuickTour, true))
    }

    @FxAction
    fun videoTour() {
        Browsers.showVideoTour(scene)
    }

    @FxAction
    fun help() {
        Browsers.showHelp(scene, "index.html")
    }

    @FxAction
    fun tipsTricks() {
        TipsViewer(scene, DbsTips())
    }

    /** The sheet layout dialog: the grid editor and its layout report. */
    @FxAction
    fun layoutDebug() {
        LayoutDebugDialog(scene.window).showDialog()
    }

    @FxAction
    fun fullScreen() {
        val window = scene.window
        // Toggles full screen; a window that is not a Stage is ignored.
        if (window is Stage) window.isFullScreen = !window.isFullScreen
    }

    @FxAction
    fun minimizeStage() {
        val window = scene.window
        // Toggles minimised state, under the same Stage check.
        if (window is Stage) window.isIconified = !window.isIconified
    }

    @Suppress("unused")
    fun refresh() {
        // Flags are re-evaluated before the button, so both reflect the current licence.
        rx.updateFlags()
        updateLicenseButton()
    }

    private fun hideAndRun(action: () -> Unit) {
        // The root window is hidden first, and the action runs on a later FX pass; with no
        // rootScene it is only deferred.
        rootScene?.window?.hide()
        Platform.runLater { action() }
    }

    @FxAction
    fun connectToDatabase() {
        hideAndRun {
            flowHost.runTask(ConnectorPickerDialog.createTask(scene, flowHost, entryName))
        }
    }

    @FxAction
    fun importFromFile() {
        hideAndRun {
            ImportDialog(scene, null, null, ImportSource.ModelMeta).showDialog()
        }
    }

    @FxAction
    fun settings() {
        hideAndRun {
            ConfigurationModel(scene, SettingsTab.SETTINGS, SettingsPages.general()).showDialog()
        }
    }

    @FxAction
    fun openSQLFile() {
        showFileChooser(true)
    }

    private fun showFileChooser(sqlFile: Boolean) {
        hideAndRun {
            // openSQLFile passes true here.
            val choice = OpenFileDialog(scene.window, sqlFile = sqlFile).showDialog()
            // A cancelled dialog gives an empty result and nothing opens.
            choice.ifPresent { chosen ->
                val workspace = WorkspaceHolder.openEditor(
                    Project(chosen.projectName(), chosen.projectName()),
                    scene.window
                )
                workspace?.openFile(chosen.file(), chosen.connection(), chosen.readOnly())
            }
        }
    }

    /**
     * Lets the user pick a project file or a project backup and opens it.
     */
    @ProjectAction
    @FxAction
    fun reopenModelChooseFile() {
        // Only project files and project backups are offered.
        val file = FileChooserHelper.showOpenDialog(
            scene,
            "Open Design File",
            ChooserMode.open,
            arrayOf(FileFilterType.PROJECT, FileFilterType.PROJECT_BACKUP)
        )
        // A null file means the chooser was cancelled.
        if (file != null) {
            log.debug { reopenPickedMessage() }
            // Unlike the hideAndRun paths, the root window stays open here.
            flowHost.runTask(OpenProjectTask(scene, file))
        } else {
            log.debug { reopenCancelledMessage() }
        }
    }


    @FxAction
    fun gitClone() {
        GitCloneDialog(scene.window).showDialog()
    }

    @FxAction(selected = "flagUiScale90")
    @Suppress("UNUSED")
    fun uiScale90() {
        // Each scale action hands its value to setUiScale, which ignores the current value.
        setUiScale("90%")
    }

    @FxAction(selected = "flagUiScale100")
    @Suppress("UNUSED")
    fun uiScale100() {
        setUiScale("100%")
    }

    @FxAction(selected = "flagUiScale125")
    @Suppress("UNUSED")
    fun uiScale125() {
        setUiScale("125%")
    }

    @FxAction(selected = "flagUiScale150")
    @Suppress("UNUSED")
    fun uiScale150() {
        setUiScale("150%")
    }

    @FxAction(selected = "flagUiScale175")
    @Suppress("UNUSED")
    fun uiScale175() {
        setUiScale("175%")
    }

    @FxAction(selected = "flagUiScale200")
    @Suppress("UNUSED")
    fun uiScale200() {
        setUiScale("200%")
    }

    @FxAction(selected = "flagUiScale300")
    @Suppress("UNUSED")
    fun uiScale300() {
        setUiScale("300%")
    }

    @FxAction(selected = "flagUiScale400")
    @Suppress("UNUSED")
    fun uiScale400() {
        setUiScale("400%")
    }

    @FxAction
    fun language() {
        // Not wrapped in hideAndRun, so the root window stays visible.
        ConfigurationModel(scene, SettingsTab.SETTINGS, SettingsPages.language()).showDialog()
    }

    private fun setUiScale(uiScale: String) {
        // Picking the current scale does nothing and shows no message.
        if (uiScale != this.uiScale) {
            // Example: picking 100% removes the key so the init default applies; picking 150%
            // stores "150%".
            if ("100%" == uiScale) {
                AppSettings.remove("UIScaling")
            } else {
                AppSettings.put("UIScaling", uiScale)
            }
            this.uiScale = uiScale
            rx.updateFlags()
            // The field is updated before the flags, so the new item shows as checked when the
            // message appears.
            rx.showInformation(scene, "scalingInfo")
        }
    }

    fun createImportMenu(defaultSideBySide: Boolean = false): ModeSelector {
        // lateinit lets the callback refer to tilePanel; the callback runs only after the
        // assignment finishes.
        lateinit var tilePanel: DbmsTilePanel
        tilePanel = DbmsTilePanel(ConnectorScope.CURATED) { s, connector ->
            if (tilePanel.isDesignMode()) {
                // `!!` throws if the panel passes a null id.
                openFlowEntry(s!!)
            } else {
                openConnection(s!!, connector)
            }
        }
        val menu = ModeSelector(rx, tilePanel)
            .addSideBySide(rx.getAction("importFromFile"))
        if (defaultSideBySide) {
            menu.resetMode()
        }
        return menu
    }

    private fun openConnection(dbmsId: String, connector: Connector?) {
        hideAndRun {
            log.debug { connectFlowEntryMessage() }
            // A cancelled connector dialog yields nothing, so no connect task runs.
            ConnectorDialogs.showConnectorDialog(scene, dbmsId, connector).ifPresent {
                flowHost.runTask(
                    ConnectorDialogs.createConnectTask(
                        scene,
                        flowHost,
                        it
                    )
                )
            }
        }
    }

    private fun connectFlowEntryMessage() = "Connect flow entry: $entryName"

    private fun openFlowEntry(s: String) {
        log.debug { designFlowEntryMessage() }
        // Example: "LogicalDesign" needs the ARCHITECT edition; any other id needs PRO.
        val edition = if (s == "LogicalDesign") LicenseEdition.ARCHITECT else LicenseEdition.PRO
        if (!AppContext.hasEdition(edition)) {
            // Without the edition, this dialog is shown and the root window stays open because
            // hideAndRun is never reached.
            ProjectDialog(scene.window, edition).showDialog()
            return
        }
        hideAndRun {
            DesignFlowDialog(scene, s).showDialog()
        }
    }

    private fun designFlowEntryMessage() = "Design flow entry: $entryName"

    companion object {
        private val log = LogWrapper(LogManager.getLogger(loggerNameOf(Companion::class.java)))

        private val timeout = Duration.ofSeconds(9)
        /**
         * Upload work is submitted to the shared background task pool, with a nine-second timeout
         * given to the uploader.
         */
        val logUploader = SessionLogUploader(timeout, { task -> BackgroundTasks.shared.submit(task) })

        @JvmStatic
        fun start(event: SessionRecord) {
            // The end notice is always sent; the upload starts only when reporting is allowed and
            // PuppetControl is inactive.
            SessionEndNotifier.notifyEnd(event)
            if (AppContext.isReportingAllowed() && !PuppetControl.INSTANCE.isActive()) {
                logUploader.start()
            }
        }

        @JvmStatic
        fun trackEvent(event: UsageEvent) {
            // Usage events are only logged here.
            log.info { "Usage event: $event" }
        }

        @JvmStatic
        fun stop() {
            // Waits on the uploader even if start never launched it.
            logUploader.awaitCompletion()
        }

        private fun reopenPickedMessage() = "Reopen chooser: picked"

        private fun reopenCancelledMessage() = "Reopen chooser: cancelled"
    }
}
