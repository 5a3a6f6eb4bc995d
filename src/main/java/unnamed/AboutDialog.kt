/*
 * Builds an About dialog with two parts: an animated logo panel on the left, and on the right the
 * license status, runtime environment, build details and links. The license state and license are
 * read once when the dialog is constructed, and every badge, label and expiry line is derived from
 * those two values. The header text is set in the constructor; createContentPane builds the
 * content later, and by then the dialog must already have a window. Two mouse handlers share a
 * pair of coordinate holders on the logo panel. The companion's title() supplies the title used by
 * the clipboard text and the full-screen logo window.
 */
package unnamed

import com.alravia.dbschema.sys.licensing.states.CommunityEvaluableState
import com.alravia.dbschema.sys.licensing.states.CommunityState
import com.alravia.dbschema.sys.licensing.states.ExpiredState
import com.alravia.dbschema.sys.licensing.states.LicensedFloatingState
import com.alravia.dbschema.sys.licensing.states.LicensedState
import com.alravia.dbschema.sys.licensing.states.NoLicenseFloatingState
import com.alravia.dbschema.sys.licensing.states.TrialState

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

import javafx.geometry.Pos
import javafx.scene.Cursor
import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.SceneAntialiasing
import javafx.scene.control.Button
import javafx.scene.control.ButtonBar
import javafx.scene.control.DialogEvent
import javafx.scene.control.Label
import javafx.scene.control.Separator
import javafx.scene.control.TextArea
import javafx.scene.control.TitledPane
import javafx.scene.input.MouseEvent
import javafx.scene.layout.BorderPane
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.VBox
import javafx.stage.Stage
import javafx.stage.Window

import kotlin.jvm.internal.Ref

import org.apache.logging.log4j.LogManager

class AboutDialog(owner: Window) : BaseDialog(owner) {

    /**
     * These values are read once per dialog. If the license changes while the dialog is open, the
     * dialog does not show it.
     */
    private val buildInfo = AppContext.buildInfo
    private val licenseState = AppContext.licenseState()
    private val license = AppContext.license()
    private val logoScene = LogoScene()

    /**
     * The header is filled during construction, before any content pane exists.
     */
    init {
        headerText = buildHeaderText()
        headerDescription = buildDescription()
    }

    /**
     * The window is forced with !!, so this throws unless the scene is already attached to a
     * window. The info pane grows horizontally, so extra width goes to it and not to the
     * fixed-width logo column.
     */
    override fun createContentPane(): Node {
        val window = scene.window!!
        StageThemer.style(window as Stage)
        addEventHandler(DialogEvent.DIALOG_HIDDEN, DialogEventHandler(this))
        val infoPane = createInfoPane()
        HBox.setHgrow(infoPane, Priority.ALWAYS)
        val root = HBox(createLogoPane(), infoPane)
        root.setPrefWidth(980.0)
        root.setPrefHeight(620.0)
        return root
    }

    override fun createButtons() {
        addCloseButton()
        addActionButton("copySystemInfo", ButtonBar.ButtonData.LEFT)
    }

    @FxAction
    fun copySystemInfo() {
        // The copied text is built at click time, so the memory figures and settings paths are
        // current when the user copies.
        ClipboardUtil.copy(systemInfoText())
        logger.info { "system info copied to the clipboard" }
    }

    override fun apply(): DialogResult = DialogResult.CLOSE


    /**
     * Minimum sizes of zero let the container shrink below the logo's preferred size. The width
     * and height bindings then keep the logo display exactly the size of its container.
     */
    private fun createLogoPane(): Node {
        val logoDisplay = logoScene.scene()
        val logoContainer = Pane(logoDisplay)
        logoContainer.minWidth = 0.0
        logoContainer.minHeight = 0.0
        logoDisplay.widthProperty().bind(logoContainer.widthProperty())
        logoDisplay.heightProperty().bind(logoContainer.heightProperty())
        VBox.setVgrow(logoContainer, Priority.ALWAYS)
        // The press handler and the release handler receive the same two holders, so whatever one
        // writes the other can read. Only the release handler also gets the dialog.
        val mouseX = Ref.DoubleRef()
        val mouseY = Ref.DoubleRef()
        val hint = rx.label("logoHint").withStyles("form-label")
        val box = VBox(logoContainer, hint)
        box.alignment = Pos.CENTER
        box.prefWidth = 380.0
        box.minWidth = 380.0
        box.maxWidth = 380.0
        box.cursor = Cursor.HAND
        // Picking on bounds makes clicks on the box's empty margin area count as well, not only
        // clicks on its children.
        box.isPickOnBounds = true
        box.withMargin(10.0)
        box.addEventHandler(MouseEvent.MOUSE_PRESSED, PressHandler(mouseX, mouseY))
        box.addEventHandler(MouseEvent.MOUSE_RELEASED, ReleaseHandler(mouseX, mouseY, this))
        return box
    }


    private fun createInfoPane(): VBox {
        val infoPane = VBox().withSpacing(14.0)
        infoPane.withPadding(16.0, 20.0, 12.0, 20.0)
        // The order sets the layout from top to bottom: license section, then runtime section.
        infoPane.children.addAll(
            createSectionHeader("license"),
            createEditionRow(),
            createLicenseGrid(),
            createActionRow(),
            createSectionHeader("runtime"),
            createEnvironmentGrid(),
        )
        val licenseFieldsPane = createLicenseFieldsPane()
        // The license fields pane is optional. When present, it sits between the environment grid
        // and the build details pane.
        if (licenseFieldsPane != null) infoPane.children.add(licenseFieldsPane)
        // The growing empty Region takes all leftover height, which pins the footer to the bottom
        // of the pane.
        infoPane.children.addAll(
            createBuildDetailsPane(),
            Region().also { VBox.setVgrow(it, Priority.ALWAYS) },
            createFooter(),
        )
        return infoPane
    }


    private fun createSectionHeader(key: String): Node {
        val ruler = Separator()
        HBox.setHgrow(ruler, Priority.ALWAYS)
        // The separator grows to fill the row to the right of the section title.
        return HBox(rx.label(key).withStyles("section-title"), ruler).withMargin(8.0).stretched()
    }


    private fun createEditionRow(): Node {
        val row = HBox().withMargin(8.0).stretched()
        row.children.add(createBadge(editionKey(), "badge-accent"))
        row.children.add(createBadge(stateKey(), stateBadgeStyle()))
        // The spacer pushes the expiry text, when there is one, to the right end of the row.
        row.children.add(spacer())
        val expiryText = expiryText()
        if (expiryText != null) row.children.add(Label(expiryText).withStyles("form-label"))
        return row
    }

    private fun createBadge(key: String, accentStyle: String): Label =
        rx.label(key).withStyles("badge", accentStyle)


    /**
     * Rows are numbered as they are placed, so optional rows shift the ones below. For example,
     * with no owner but a license, registration is row 0, license ID row 1 and installation ID row
     * 2.
     */
    private fun createLicenseGrid(): GridPane {
        val grid = GridPane().withGaps(14.0, 7.0).withColumns(-2, -1)
        var row = 0
        val owner = Activation.licensee().owner
        if (owner != null) {
            grid.place(rx.fieldLabel("owner"), "0,$row")
            grid.place(Label(owner), "1,$row")
            row++
        }
        grid.place(rx.fieldLabel("registrationMethod"), "0,$row")
        grid.place(Label(registrationText()), "1,$row")
        row++
        if (license != null) {
            grid.place(rx.fieldLabel("licenseId"), "0,$row")
            grid.place(createCopyableValue(license.id), "1,$row")
            row++
        }
        grid.place(rx.fieldLabel("installationId"), "0,$row")
        grid.place(createCopyableValue(Activation.installation().id), "1,$row")
        return grid
    }

    /**
     * The button's action captures this exact value, so each copy button copies only its own row's
     * text.
     */
    private fun createCopyableValue(value: String): Node {
        val copyButton = Button()
        copyButton.graphic = rx.icon("copyValue")
        copyButton.styleClass.add("row-action")
        copyButton.setOnAction { ClipboardUtil.copy(value) }
        rx.configure(copyButton, "copyValue", false, false)
        val text = Label(value).withStyles("monospaced")
        return HBox(text, copyButton).withMargin(6.0).stretched()
    }


    private fun createActionRow(): Node {
        val row = HBox().withSpacing(16.0).stretched()
        row.children.add(rx.button("manageLicense") { Browsers.launcher.open(scene, LicenseUrls.manageUrl()) })
        row.children.add(rx.button("buyOrRenew") { Browsers.launcher.open(scene, PurchaseUrls.getPurchaseUrl()) })
        val upgradeUrl = AppContext.upgradeUrl()
        // The upgrade button is added only when an upgrade URL exists.
        if (upgradeUrl != null) row.children.add(rx.button("upgradeToArchitect") { Browsers.launcher.open(scene, upgradeUrl) })
        return row
    }


    private fun createEnvironmentGrid(): GridPane {
        val grid = GridPane().withGaps(14.0, 7.0).withColumns(-2, -1)
        grid.place(rx.fieldLabel("java"), "0,0")
        grid.place(Label(javaVersionText()), "1,0")
        grid.place(rx.fieldLabel("javafx"), "0,1")
        grid.place(Label(System.getProperty("javafx.version")), "1,1")
        grid.place(rx.fieldLabel("memory"), "0,2")
        grid.place(Label(memoryText()), "1,2")
        grid.place(rx.fieldLabel("settingsFolder"), "0,3")
        // The button reads the settings folder again when clicked, not when the label is built.
        val settingsRow =
            HBox(Label(AppPaths.settingsFolder().toString()), rx.button("openSettingsFolder") {
                Browsers.launcher.open(scene, AppPaths.settingsFolder().toUri().toString())
            }).withMargin(10.0).stretched()
        grid.place(settingsRow, "1,3")
        return grid
    }

    /**
     * Returns null when there is no fields key, and then no pane is added. The count in the title
     * is taken after filtering: five fields including SIGNATURE show as 4. Lines are joined as
     * key=value with no trailing newline.
     */
    private fun createLicenseFieldsPane(): TitledPane? {
        val fieldsKey = AppContext.licenseFieldsKey() ?: return null
        val fields = LicenseService.fieldsProvider().fields(fieldsKey).filterKeys { it !in hiddenFieldKeys }
        return createTextPane(
            rx.text("licenseFields.text").replace("{count}", fields.size.toString()),
            fields.entries.joinToString("\n") { "${it.key}=${it.value}" },
        )
    }

    private fun createBuildDetailsPane(): TitledPane =
        createTextPane(rx.text("buildDetails.text"), buildDetailsText())

    /**
     * The text is read-only and does not wrap. The pane starts collapsed and expands without
     * animation.
     */
    private fun createTextPane(title: String, text: String): TitledPane {
        val textArea = TextArea(text)
        textArea.isEditable = false
        textArea.isWrapText = false
        textArea.prefRowCount = 7
        textArea.styleClass.add("monospaced")
        val pane = TitledPane(title, textArea)
        pane.isExpanded = false
        pane.isAnimated = false
        return pane
    }


    private fun createFooter(): Node {
        val links = HBox().withSpacing(16.0).stretched()
        links.children.addAll(
            rx.button("releaseNotes") { Browsers.launcher.open(scene, WebsiteUrls.releaseNotesUrl) },
            rx.button("website") { Browsers.launcher.open(scene, WebsiteUrls.baseUrl) },
        )
        return VBox(rx.label("footer").withStyles("form-label"), links).stretched()
    }


    /**
     * take(8) shortens the hash to at most 8 characters; a shorter hash is kept whole. In dev mode
     * the finished description is wrapped in the development-build text.
     */
    private fun buildDescription(): String {
        val text = rx.text("dialog.header.description.text")
            .replace("{cicdBuildNumber}", buildInfo.buildNumber.toString())
            .replace("{buildDate}", buildInfo.buildTime.toLocalDate().formatted())
            .replace("{gitBranchName}", buildInfo.gitBranch)
            .replace("{gitHashShort}", buildInfo.gitHash.take(8))
        return if (DevModeDetector.isDevMode) rx.text("developmentBuild.text").replace("{description}", text)
        else text
    }

    private fun buildHeaderText(): String {
        // A version name of "unspecified" is treated as a development build and gets a header
        // without a version.
        return if (buildInfo.version.name == "unspecified") {
            rx.text("headerDevelopmentBuild.text")
        } else {
            rx.text("dialog.header.text").replace("{version}", buildInfo.version.name)
        }
    }

    /**
     * A null edition is shown as the community edition.
     */
    private fun editionKey(): String = when (AppContext.edition()) {
        null -> "editionCommunity"
        LicenseEdition.PRO -> "editionPro"
        LicenseEdition.ARCHITECT -> "editionArchitect"
    }

    /**
     * This when has no else branch, so any further license state type needs a branch here, in
     * stateBadgeStyle and in expiryText.
     */
    private fun stateKey(): String = when (licenseState) {
        is LicensedState -> "stateLicensed"
        is LicensedFloatingState -> "stateFloating"
        is TrialState -> "stateTrial"
        is ExpiredState -> "stateExpired"
        is NoLicenseFloatingState -> "stateFloatingNoLease"
        is CommunityEvaluableState -> "stateTrialAvailable"
        is CommunityState -> "stateCommunity"
    }

    /**
     * Success marks an active license, warning a trial or an available trial, danger an expired
     * license or a floating license without a lease, and neutral plain community use.
     */
    private fun stateBadgeStyle(): String = when (licenseState) {
        is LicensedState, is LicensedFloatingState -> "badge-success"
        is TrialState, is CommunityEvaluableState -> "badge-warning"
        is ExpiredState, is NoLicenseFloatingState -> "badge-danger"
        is CommunityState -> "badge-neutral"
    }

    /**
     * A trial takes its date from the state itself. Licensed and expired states take it from the
     * license, and give null when there is no license. A perpetual license shows the perpetual
     * text instead of a date.
     */
    private fun expiryText(): String? {
        val expires = rx.text("expires.text")
        return when (val state = licenseState) {
            is TrialState -> expires.replace("{date}", state.expirationTime().toLocalDate().formatted())
            is LicensedState, is LicensedFloatingState, is ExpiredState -> license?.let {
                if (it.isPerpetual) rx.text("perpetual.text")
                else expires.replace("{date}", it.validUntilDate.formatted())
            }
            is CommunityState, is CommunityEvaluableState, is NoLicenseFloatingState -> null
        }
    }

    private fun registrationText(): String {
        val registrationType = LicenseService.registration().type()
        // An account is looked up only for ACCOUNT registrations. For example, the result is
        // "ACCOUNT (name)" for an account registration and the bare type name otherwise.
        val account = if (registrationType == LicenseType.ACCOUNT) LicenseService.registration().account() else null
        return if (account == null) registrationType.toString() else "$registrationType ($account)"
    }

    private fun javaVersionText(): String = System.getProperty("java.version") + " · " + System.getProperty("java.vendor")

    private fun memoryText(): String {
        val runtime = Runtime.getRuntime()
        // Used memory is the allocated heap minus its free part, in whole megabytes because the
        // integer division truncates. For example, 512 MB total and 200 MB free gives 312.
        val usedMegabytes = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024)
        val maxMegabytes = runtime.maxMemory() / (1024 * 1024)
        return rx.text("memory.value.text")
            .replace("{used}", usedMegabytes.toString())
            .replace("{max}", maxMegabytes.toString())
    }

    /**
     * Build and runtime details as plain English text.
     */
    @Suppress("HardCodedStringLiteral")
    private fun buildDetailsText(): String = buildString {
        appendLine("Version: ${buildInfo.version.name}")
        appendLine("Build number: ${buildInfo.buildNumber}")
        appendLine("Build time: ${buildInfo.buildTime} (UTC)")
        appendLine("Built by user: ${buildInfo.builtBy}")
        appendLine("Git branch: ${buildInfo.gitBranch}")
        appendLine("Git hash: ${buildInfo.gitHash}")
        if (DevModeDetector.isDevMode) appendLine("Build: development")
        // The blank line separates the build facts from the runtime facts.
        appendLine()
        appendLine("Java: ${System.getProperty("java.version")} by ${System.getProperty("java.vendor")}")
        appendLine("Java home: ${System.getProperty("java.home")}")
        appendLine("JavaFX: ${System.getProperty("javafx.version")}")
        appendLine("OS: ${System.getProperty("os.name")} ${System.getProperty("os.version")} (${System.getProperty("os.arch")})")
        appendLine("Locale: ${Locale.getDefault()}")
        appendLine("Settings folder: ${AppPaths.settingsFolder()}")
        appendLine("Logs folder: ${AppPaths.logsFolder()}")
    }

    /**
     * buildDetailsText already ends with a newline, so appendLine on it leaves a blank line before
     * the license lines.
     */
    private fun systemInfoText(): String = buildString {
        appendLine(BuildInfo.title())
        appendLine()
        appendLine(buildDetailsText())
        appendLine("License: ${AppContext.licenseSummary()}")
        appendLine("Registration: ${registrationText()}")
        appendLine("Installation ID: ${Activation.installation().id}")
    }

    /**
     * Uses the medium localized style of the formatter's default locale, so the same date reads
     * differently on other locales.
     */
    private fun LocalDate.formatted(): String = format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))


    /**
     * Creates its own LogoScene rather than reusing the dialog's, and stops it when the window is
     * hidden. The Scene is built with a depth buffer and balanced antialiasing. The empty exit
     * hint hides the usual full-screen exit prompt.
     */
    private fun buildLogoWindow() {
        val logoScene = LogoScene()
        val logoDisplay = logoScene.scene()
        val root = BorderPane(logoDisplay).addStyleClasses("animated-logo") as BorderPane
        val scene = Scene(root, 600.0, 600.0, true, SceneAntialiasing.BALANCED)
        logoDisplay.widthProperty().bind(scene.widthProperty())
        logoDisplay.heightProperty().bind(scene.heightProperty())
        scene.stylesheets.addAll(AppTheme.current().stylesheets())
        val stage = Stage()
        stage.fullScreenExitHint = ""
        stage.isFullScreen = true
        stage.title = BuildInfo.title()
        stage.scene = scene
        stage.setOnHidden { logoScene.stop() }
        stage.show()
    }

    /**
     * Because the companion is named BuildInfo, the BuildInfo.title() calls inside this class
     * resolve to title() below.
     */
    companion object BuildInfo {

        /** License fields left out of the license fields pane. */
        private val hiddenFieldKeys = setOf("SIGNATURE")

        /**
         * The logger name is taken from the companion's class.
         */
        private val logger = LogWrapper(LogManager.getLogger(loggerNameOf(BuildInfo::class.java)))

        /**
         * Lets code outside the dialog reach the logo scene of one dialog instance.
         */
        @JvmStatic
        fun getLogoScene(owner: AboutDialog): LogoScene = owner.logoScene

        /** Opens the full-screen logo window of [dialog]. */
        fun openLogoWindow(dialog: AboutDialog) = dialog.buildLogoWindow()

        /**
         * Uses the same "unspecified" check as buildHeaderText. For example, a version name "x"
         * with build 42 gives the product name, then "x build 42"; without a version it gives the
         * product name followed by "build 42".
         */
        fun title(): String {
            val info = AppContext.buildInfo
            return if (info.version.name == "unspecified") "DbSchema build " + info.buildNumber
            else "DbSchema " + info.version.name + " build " + info.buildNumber
        }
    }
}
