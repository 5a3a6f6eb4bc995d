/*
 * Builds and shows the welcome window: a draggable menu bar, a header with logos and the purchase
 * button, and four tabs for new project, reopen, licensing and tutorials. All of it is done in the
 * constructor, which ends by showing the stage and running the import task for the optional
 * project file. The licensing cards reflect the license state at construction; onLicenseRefresh
 * later refreshes the recent list, menus and layout. closeWelcome logs how long the window stayed
 * open, and it logs this once, whichever close path fires first.
 */
package unnamed

import com.alravia.dbschema.sys.licensing.states.CommunityEvaluableState
import com.alravia.dbschema.sys.licensing.states.TrialState
import java.io.File
import javafx.concurrent.Task
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.geometry.Pos
import javafx.geometry.Side
import javafx.scene.Node
import javafx.scene.control.ContextMenu
import javafx.scene.control.MenuBar
import javafx.scene.control.MenuItem
import javafx.scene.control.TabPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.stage.Stage
import javafx.stage.WindowEvent
import org.apache.logging.log4j.LogManager

class WelcomeScene(stage: Stage, private val projectFile: File?) : LicensedScene(VBox(), 1050.0, 700.0) {
    private val uiBuilder = DialogHelper(WelcomeScene::class, this)

    private val purchaseButton = PurchaseButton()

    private val menuFactory = MainMenu(this, uiBuilder, purchaseButton = purchaseButton, showAbout = true, entryName = "welcomeGrid")

    // Node the sample models menu pops up under
    private var contextAnchor: Node? = null

    /**
     * The second argument fires the "reopenModelChooseFile" handler only if the helper has one.
     * Picked history files go through openProject's license check.
     */
    private val recentProjects: RecentProjectsList = RecentProjectsList(
        Browsers.current(),
        { menuFactory.helper().actionHandler("reopenModelChooseFile")?.handle(ActionEvent()) },
        ::openProject
    )

    private val tabPane = TabPane()

    /**
     * This is the baseline for the seconds-open figure that closeWelcome logs.
     */
    private val startTime = AppClock.current().now()
    /**
     * Closing via the window both raises a close request and hides the stage. This flag keeps only
     * the first reason, "appClosed".
     */
    private var closeLogged = false
    /**
     * Holds the last stateKey logged by updateStyleClass, so repeated refreshes with an unchanged
     * key log nothing.
     */
    private var lastHistoryKey: String? = null

    companion object {
        private val logger = LogWrapper(LogManager.getLogger(loggerNameOf(WelcomeScene.Companion::class.java)))
    }

    init {
        val dialogId = uiBuilder.dialogId()
        if (dialogId != null) {
            DialogIdTracker.setDialogId(stage, dialogId)
        }
        val root = this.root as VBox
        val headerControls = HeaderControls()
        uiBuilder.addControl(headerControls)
        DialogUtil.style(headerControls)
        DialogUtil.style(purchaseButton)

        // The lambda re-reads the license state on each evaluation. It is true only in
        // CommunityEvaluableState and gates licensingActivateProTrial.
        uiBuilder.registerFlag("flagCanActivateTrial") {
            val current = AppContext.licenseState()
            current is CommunityEvaluableState
        }
        uiBuilder.layoutComponents()

        stylesheets.addAll(AppTheme.current().stylesheets())
        ThemeUtil.preferences().applyDefaults()

        val header = HBox().spacing(3.0).padding(20.0).children(
            uiBuilder.node("sloganLogo"),
            HorizontalGrowBox(),
            VBox().spacing().align(Pos.CENTER).children(purchaseButton, headerControls),
            HorizontalGrowBox(),
            uiBuilder.node("dbschemaLogo")
        )
        header.styleClass.add("header")

        val projectChooser = menuFactory.createImportMenu()
        // This sample card sits beside the import menu without the "main" style; the tutorials tab
        // builds its own separate instance.
        projectChooser.addSideBySide(sampleModelsButton())
        val newProjectTab = TitledTab(uiBuilder, "newProject", projectChooser)
        val reopenProjectTab = TitledTab(uiBuilder, "reopenProject", recentProjects)

        val actionSection = ActionSection()
        val current2 = AppContext.licenseState()
        // The first card added becomes the selected one. In trial or community state a "main" card
        // leads; otherwise the purchase card is selected first.
        when (current2) {
            is TrialState -> {
                val trialBadgeText = trialBadgeText(current2)
                val button = uiBuilder.card("licensingTrialActive", trialBadgeText)
                button.styleClass.add("main")
                actionSection.addItem(button)
            }

            is CommunityEvaluableState -> {
                val button2 = uiBuilder.card("licensingActivateProTrial")
                button2.styleClass.add("main")
                actionSection.addItem(button2)
            }

            else -> Unit
        }
        val button3 = uiBuilder.card("licensingPurchase")
        actionSection.addItem(button3)

        val button4 = uiBuilder.card("licensingActivatePro")
        actionSection.addItem(button4)
        val licensingTab = TitledTab(uiBuilder, "licensing", actionSection)

        val tutorialsSection = ActionSection()
        val quickTourCard = menuFactory.helper().card("quickTour$")
        tutorialsSection.addItem(quickTourCard)

        val sampleModelsButton = sampleModelsButton(true)
        tutorialsSection.addItem(sampleModelsButton)

        val videoTourCard = menuFactory.helper().card("videoTour$")
        tutorialsSection.addItem(videoTourCard)

        val documentationCard = menuFactory.helper().card("documentation$")
        tutorialsSection.addItem(documentationCard)
        val tutorialsTab = TitledTab(uiBuilder, "tutorials", tutorialsSection)

        tabPane.tabMinHeight = 70.0
        tabPane.tabMaxHeight = 70.0
        tabPane.tabs.addAll(newProjectTab, reopenProjectTab, licensingTab, tutorialsTab)

        val history = Browsers.current().history()
        // Counts the history entries whose files no longer exist.
        val count = history.count { entry -> !entry.file().exists() }
        // Open on the reopen tab when some history entries still exist
        if (AppContext.licenseState().isBound() && history.size > count) {
            tabPane.selectionModel.select(reopenProjectTab)
        }

        logger.info { "Reopen history: ${history.size} entries, $count missing" }

        // The initial tab is logged here because the listener only fires on later changes. It also
        // skips a null selection.
        logger.info { "Welcome tab shown: ${tabPane.selectionModel.selectedItem?.id}" }
        tabPane.selectionModel.selectedItemProperty().addListener { _, old, new ->
            if (new != null) {
                logger.info { "Welcome tab switched: ${new.id}" }
            }
        }
        updateProStyle()

        val uiScaleMenu = menuFactory.helper().menu("uiScaleMenu")
        MenuBuilder.applyUiScale(
            uiScaleMenu,
            menuFactory.helper(),
            "uiScale90",
            "uiScale100",
            "uiScale125",
            "uiScale150",
            "uiScale175",
            "uiScale200",
            "uiScale300"
        )
        val viewMenu = uiBuilder.menu("viewMenu")
        viewMenu.items.addAll(uiScaleMenu)
        MenuBuilder.applyItems(viewMenu, menuFactory.helper(), "language", "theme")

        val menuBar = MenuBar()
        val gitMenu = MenuBuilder.applyItems(uiBuilder.menu("gitMenu"), menuFactory.helper(), "connectToDatabase", "openSQLFile", "separator", "gitClone", "separator", "settings")
        val helpMenu = MenuBuilder.applyItems(uiBuilder.menu("helpMenu"), menuFactory.helper(), "documentation", "quickTour", "videoTour")
        MenuBuilder.applyItems(helpMenu, menuFactory.helper(),
            "separator", "technicalSupport", "outputLogs", "separator", "intabulare", "detabulare", "separator", "aboutDialog")
        menuBar.menus.addAll(gitMenu, viewMenu, helpMenu)

        VBox.setVgrow(tabPane, Priority.ALWAYS)

        val dragBox = DragController(stage, menuBar)

        val content = VBox().styleClasses("welcome").children(header, tabPane)
        VBox.setVgrow(content, Priority.ALWAYS)

        // The drag bar goes first, so it sits above the content box, which takes all the extra
        // height.
        root.children.addAll(dragBox, content)

        fitToScene()
        stage.title = puppetPrefix(currentPuppetName()) + AboutDialog.title()
        stage.scene = this
        stage.icons.addAll(
            ImageLoader.load("icons/DbSchema32.png").image(),
            ImageLoader.load("icons/DbSchema48.png").image(),
            ImageLoader.load("icons/DbSchema64.png").image(),
            ImageLoader.load("icons/DbSchema128.png").image()
        )
        // Marks the close as "appClosed" before the hiding listener can record "projectOpened".
        stage.onCloseRequest = EventHandler<WindowEvent> {
            closeWelcome("appClosed")
            MainMenu.trackEvent(UsageEvent.WELCOME_CLOSE)
        }
        // Any hide not preceded by a close request is logged as "projectOpened".
        stage.showingProperty().addListener { _, old, new ->
            if (!new) {
                closeWelcome("projectOpened")
            }
        }
        stage.show()
        stage.toFront()
        // This runs only after the stage is shown and brought to front; projectFile may be null
        // here.
        uiBuilder.runTask(menuFactory.createImportTask(projectFile))
    }

    /**
     * updateStyleClass runs last so that it reads the stateKey produced by the menu refresh.
     */
    override fun onLicenseRefresh() {
        recentProjects.refresh()
        menuFactory.refresh()
        uiBuilder.layoutComponents()
        updateStyleClass()
    }

    /**
     * Without a bound license no import runs; the PRO project dialog is shown instead.
     */
    private fun openProject(file: File) {
        logger.info { "> reopenHistoryFile" }
        if (AppContext.licenseState().isBound()) {
            uiBuilder.runTask(ProjectImportTask(this, file))
        } else {
            ProjectDialog(window, LicenseEdition.PRO).showDialog()
        }
    }

    private fun updateStyleClass() {
        val last = lastHistoryKey
        val current = menuFactory.stateKey
        // A null key, or one equal to the last logged key, returns early. For example, the keys A,
        // A, B log A and then B.
        if (current == null || current == last) return
        lastHistoryKey = current
        logger.info { "Welcome purchase shown: $current" }
    }

    fun closeWelcome(action: String) {
        if (closeLogged) return
        closeLogged = true
        // now() values are divided by 1000 with integer division, so 65 400 elapsed units log as
        // "65s".
        val duration = (AppClock.current().now() - startTime) / 1000
        logger.info { "Welcome closed: $action, ${duration}s" }
    }

    @FxAction
    fun sampleModels(): Task<*>? {
        // When the projects directory exists, the menu is shown directly and null means there is
        // no task to run. Otherwise a SampleModelsTask is returned.
        return if (AppPaths.projectsDir().toFile().exists()) {
            showSampleModelsMenu()
            null
        } else {
            SampleModelsTask(this)
        }
    }


    @FxAction(flag = "flagCanActivateTrial")
    fun licensingActivateProTrial() {
        // The trial is activated before the confirmation is shown.
        LicenseBanner.activateTrial()
        uiBuilder.showInfo(this, "licensingProTrialActivated")
    }

    @FxAction
    fun licensingTrialActive() {
        // A null licensee owner is passed as an empty string.
        Browsers.open(this, PurchaseUrls.getUpgradeProToArchitectUrl(Activation.installation().id, Activation.licensee().owner ?: ""))
    }

    private fun trialBadgeText(trial: TrialState): String {
        // Negative day counts are clamped to 0, so an expired trial shows the "today" badge. A
        // count of 1 shows "tomorrow", and 5 passes "5" into badgeDays.
        val days = DayCalc.days(DayCalc.dayOf(AppClock.current().now()), trial.expirationTime()).coerceAtLeast(0)
        return when (days) {
            0L -> uiBuilder.text("badgeToday.text")
            1L -> uiBuilder.text("badgeTomorrow.text")
            else -> uiBuilder.text("badgeDays.text", days.toString())
        }
    }

    @FxAction
    fun licensingActivatePro() {
        LicenseDialog(this).showDialog()
    }

    @FxAction
    fun licensingPurchase() {
        Browsers.open(this, uiBuilder.text("licensingPurchase.url"))
    }

    @FxAction
    fun iso27001() {
        Browsers.open(this, uiBuilder.text("iso27001.url"))
    }


    private fun sampleModelsButton(main: Boolean = false): CardButton {
        val button = uiBuilder.card("sampleModels$")

        // The main flag only adds the "main" style class; the handler wrapping below happens
        // either way.
        if (main) {
            button.styleClass.add("main")
        }
        // The original handler is captured before it is replaced, so it still runs. The anchor is
        // set first because that handler may lead to showSampleModelsMenu, which reads contextAnchor.
        val onAction = button.onAction
        // Remember the clicked card so the sample menu opens beneath it
        button.onAction = EventHandler<ActionEvent> {
            contextAnchor = button
            onAction?.handle(it)
        }
        return button
    }

    private fun showSampleModelsMenu() {
        // If the directory cannot be listed, no menu appears.
        val files = AppPaths.projectsDir().toFile().listFiles() ?: return
        val contextMenu = ContextMenu()
        contextMenu.styleClass.addAll("font-welcome", "font-xl")
        files
            .filter { it.name.endsWith(".dbs") }
            .sortedWith { left, right -> left.name.compareTo(right.name) }
            .forEach { file ->
                val item = MenuItem(file.displayName())
                // Mnemonic parsing is off so that underscores in file names show literally instead
                // of marking shortcut keys.
                item.isMnemonicParsing = false
                // Each item imports its own file through the task runner, with no license check.
                item.onAction = EventHandler { uiBuilder.runTask(ProjectImportTask(this, file)) }
                contextMenu.items.add(item)
            }
        // The menu opens below the last clicked sample card, shifted 80 right and 30 up.
        contextMenu.show(contextAnchor, Side.BOTTOM, 80.0, -30.0)
    }
}
