/*
 * Shows a dialog for registering the application by account email, by a pasted license key or
 * through a floating license server, together with a banner of the current license status. A
 * three-way toggle group picks the method; each change brings the matching pane to the front of a
 * stack and updates the email prompt. The register action checks the email, then either sends an
 * account login mail, checks the key locally and activates it through a task, or hands host and
 * port to a server registration task. Shared state lives in the form fields and in Settings, and
 * rx.refresh re-evaluates the registered flag after changes.
 */
package unnamed

import com.sanctionco.jmail.JMail
import com.alravia.dbschema.sys.licensing.api_clients.activation.model.ActivationResponse
import com.alravia.dbschema.sys.licensing.api_clients.activation.model.ErrorActivationResponse
import com.alravia.dbschema.sys.licensing.api_clients.activation.model.SuccessActivationResponse
import com.alravia.dbschema.sys.licensing.states.CommunityEvaluableState
import com.alravia.dbschema.sys.licensing.states.CommunityState
import com.alravia.dbschema.sys.licensing.states.ExpiredState
import com.alravia.dbschema.sys.licensing.states.LicensedFloatingState
import com.alravia.dbschema.sys.licensing.states.LicensedState
import com.alravia.dbschema.sys.licensing.states.NoLicenseFloatingState
import com.alravia.dbschema.sys.licensing.states.TrialState

import java.io.IOException

import javafx.application.Platform
import javafx.beans.InvalidationListener
import javafx.concurrent.Task
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.control.ButtonBar
import javafx.scene.control.ChoiceDialog
import javafx.scene.control.Label
import javafx.scene.control.RadioButton
import javafx.scene.control.Separator
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.scene.control.Toggle
import javafx.scene.control.ToggleGroup
import javafx.scene.input.Clipboard
import javafx.scene.input.ClipboardContent
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

import org.apache.logging.log4j.LogManager

/**
 * When aiAccountLogin is true, the dialog is locked to account login, drops the status banner and
 * method list, and shows step badges and a privacy notice; offerOwnAiSubscription is read only in
 * that mode.
 */
class LicenseDialog(
    scene: Scene,
    private val aiAccountLogin: Boolean = false,
    private val offerOwnAiSubscription: Boolean = true
) : AbstractDialog(scene.window) {

    /**
     * Kotlin runs init blocks and property initializers in textual order, so the variant is
     * already set when the rx controls below are created.
     */
    init {
        if (aiAccountLogin) {
            rx.setVariant("aiAccountLogin")
            setDialogTitleAndHeader()
            graphic = Icons.aiAccount()
        } else {
            graphic = Icons.lock()
        }
    }

    private val accountRadio: RadioButton = rx.radioButton("radioAccount", true)
    private val licenseKeyRadio: RadioButton = rx.radioButton("radioLicenseKey")
    private val flsRadio: RadioButton = rx.radioButton("radioFLS")
    /**
     * The group lets only one of the three radios be selected at a time, which the when branches
     * in register and updatePromptText rely on.
     */
    private val methodGroup: ToggleGroup = ToggleGroup().apply {
        toggles.addAll(accountRadio, licenseKeyRadio, flsRadio)
    }
    private val licenseField: TextArea = rx.textArea("licenseField").apply { vgrow() }
    private val emailField: TextField = rx.textField("emailField")
    private val hostField: TextField = rx.textField("hostField")
    private val portField: TextField = rx.textField("portField")
    private val serverHostLabel: Label = rx.label("serverHostLabel")
    private val serverPortLabel: Label = rx.label("serverPortLabel")
    /**
     * Its text is set by refreshLicenseStatus, and copyLicenseInfoToClipboard copies the same
     * text.
     */
    private val licenseInfoLabel: LinkButton = LinkButton("", false).apply {
        styleClass.addAll("font-sm", "text-muted")
    }
    private val statusIcon: Label = Label()
    private val statusText: Label = Label().styled("font-bold")
    private val editionBadge: Label = Label().styled("badge", "badge-accent")

    /**
     * The three method panes are stacked in one StackPane; each gets an opaque background style so
     * the pane brought to front covers the others.
     */
    private val accountPane = VBox()
    private val keyPane = VBox()
    private val flsPane = GridPane()

    init {
        // Any edit to the key text triggers rx.refresh, so flags and enabled states are
        // re-evaluated as the user types or loads a file.
        licenseField.textProperty().addListener(InvalidationListener { rx.refresh() })

        emailField.text = Settings.userEmail.value()
        hostField.text = Settings.flsRegistrationHost.value()
        portField.text = Settings.flsRegistrationPort.value()

        // The lambda reads the setting on every refresh rather than once; the flag drives the
        // enabledIf, enabledIfNot and visibleIf rules on customerArea, downloadLicense,
        // sendAccountLoginEmail and unregister.
        rx.addFlag("flagIsRegisteredInDbSchemaAccount") { Settings.isRegisteredInDbSchema }

        // The listener is added before the initial selection below, so selecting a different radio
        // there also switches the pane and prompt.
        methodGroup.selectedToggleProperty().addListener { _, _, sel ->
            showMethodPane(sel)
            updatePromptText()
            rx.refresh()
        }
        // Called once here because the listener fires only on a change, and the initial selection
        // may already match.
        updatePromptText()

        // The AI variant forces the account method and disables the two alternatives so the user
        // cannot leave it.
        if (aiAccountLogin) {
            accountRadio.isSelected = true
            licenseKeyRadio.isDisable = true
            flsRadio.isDisable = true
            rx.setVariant("aiAccountLogin")
        } else {
            // The stored license type picks the initial method; NONE falls back to account
            // registration.
            when (AppContext.licenseClient.licenseType) {
                LicenseType.NONE, LicenseType.ACCOUNT -> accountRadio.isSelected = true
                LicenseType.LICENSE_KEY -> licenseKeyRadio.isSelected = true
                LicenseType.ON_PREMISE_FLS -> flsRadio.isSelected = true
            }
        }

        // Runs last so the banner and the email field's enabled state reflect the current license
        // once all fields are filled.
        refreshLicenseStatus()
    }

    /**
     * The AI variant has its own prompt; otherwise the prompt follows the selected method, and no
     * selection leaves it empty.
     */
    private fun updatePromptText() {
        emailField.promptText = if (aiAccountLogin) {
            rx.message("emailField.promptText.text.aiAccountLogin")
        } else {
            when (methodGroup.selectedToggle) {
                accountRadio -> rx.message("emailField.promptText.text.account")
                licenseKeyRadio -> rx.message("emailField.promptText.text.key")
                flsRadio -> rx.message("emailField.promptText.text.fls")
                else -> ""
            }
        }
    }

    /**
     * toFront reorders the node within its parent's children, so the chosen pane is drawn over the
     * other two; toggles outside the group are ignored.
     */
    fun showMethodPane(sel: Toggle) {
        when (sel) {
            accountRadio -> accountPane.toFront()
            licenseKeyRadio -> keyPane.toFront()
            flsRadio -> flsPane.toFront()
            else -> {}
        }
    }

    /**
     * Builds all three method panes at once, stacks them, and wraps them in a layout that differs
     * for the AI variant.
     */
    override fun createContentPane(): Node {
        accountPane.withStyles("background-fx-base").filled().apply {
            if (aiAccountLogin) {
                aligned(Pos.TOP_LEFT)
                withChildren(
                    rx.paragraph("aiTrialHint").styled("text-muted", "font-sm"),
                    privacyBanner()
                )
                if (offerOwnAiSubscription) {
                    withChild(rx.link("useOwnAiSubscription"))
                }
            } else {
                aligned(Pos.TOP_LEFT)
                withChild(
                    HBox().spaced().compact().withChildren(
                        rx.button("downloadLicense"),
                        rx.button("customerArea"),
                        rx.button("unregister")
                    )
                )
            }
        }
        keyPane.withStyles("background-fx-base").spaced().hgrow().withChildren(
            licenseField,
            rx.button("loadFromFile")
        )
        flsPane.withStyles("background-fx-base").withGaps()
            .withColumns(-2, -2)
            .place(serverHostLabel, "0,0,r,c")
            .place(hostField, "1,0,f,c")
            .place(serverPortLabel, "0,1,r,c")
            .place(portField, "1,1,f,c")

        val stack = StackPane().apply {
            children.addAll(accountPane, keyPane, flsPane)
        }
        // Applies the current selection after the panes are in the stack, since toFront has effect
        // only inside a parent.
        showMethodPane(methodGroup.selectedToggle)

        val emailRow = HBox().spaced().aligned(Pos.CENTER).withChildren(
            rx.label("emailLabel"),
            emailField.hgrow()
        )

        // The AI layout leaves out the status banner and the method radios, showing step badges
        // instead.
        return VBox().filled().apply {
            if (aiAccountLogin) {
                withChildren(
                    emailSteps(),
                    emailRow,
                    stack.vgrow()
                )
            } else {
                withChildren(
                    buildBanner(),
                    methodSectionHeader("registerThrough"),
                    methodDescriptions(),
                    emailRow,
                    stack.vgrow()
                )
            }
        }
    }

    /**
     * The icon, text and edition badge start empty and are filled by updateLicenseStatus; the
     * link's id matches the action method of the same name.
     */
    private fun buildBanner(): HBox {
        return HBox().withStyles("banner").spaced().aligned(Pos.TOP_LEFT).withChildren(
            VBox().compact().withChildren(
                HBox().tightlySpaced().compact().withChildren(
                    statusIcon,
                    statusText,
                    editionBadge
                ),
                licenseInfoLabel
            ).hgrow(),
            rx.link("copyLicenseInfoToClipboard")
        )
    }

    private fun methodSectionHeader(titleId: String): HBox {
        return HBox().spaced().compact().withChildren(
            rx.textLabel(titleId).styled("section-title"),
            Separator().apply { HBox.setHgrow(this, Priority.ALWAYS) }
        )
    }

    private fun methodDescriptions(): VBox {
        return VBox().withChildren(
            methodChoice(accountRadio, "methodDescription.account"),
            methodChoice(licenseKeyRadio, "methodDescription.key"),
            methodChoice(flsRadio, "methodDescription.fls")
        )
    }

    /**
     * Moves the radio's own text into a bold label above a wrapped description, then clears the
     * button text so it isn't shown twice; the same radio is returned, so it keeps its place in
     * methodGroup.
     */
    private fun methodChoice(button: RadioButton, descriptionId: String): RadioButton {
        val label = button.text
        val texts = VBox().withStyles("choice-texts").withChildren(
            Label(label),
            rx.textLabel(descriptionId).styled("text-muted", "font-sm").also { it.isWrapText = true }
        )
        button.text = ""
        button.graphic = texts
        button.isWrapText = true
        button.maxWidth = Double.MAX_VALUE
        button.styleClass.addAll("choice-button", "choice-row")
        return button
    }

    /**
     * Three numbered steps separated by chevrons, shown only in the AI login layout.
     */
    private fun emailSteps(): HBox {
        return HBox().spaced().compact().withChildren(
            stepBadge("1", "stepEmail"),
            Icons.chevronRight().toNode(IconStyles.secondary()),
            stepBadge("2", "stepCode"),
            Icons.chevronRight().toNode(IconStyles.secondary()),
            stepBadge("3", "stepAsk")
        )
    }

    private fun stepBadge(number: String, textKey: String): HBox {
        return HBox().tightlySpaced().compact().withChildren(
            Label(number).styled("badge", "badge-round", "badge-accent"),
            rx.textLabel(textKey).styled("font-sm")
        )
    }

    private fun privacyBanner(): VBox {
        return VBox().compact().withStyles("banner").withChildren(
            rx.textLabel("privacyTitle"),
            rx.paragraph("privacySent").styled("text-muted", "font-sm"),
            rx.paragraph("privacyNeverSent").styled("text-muted", "font-sm"),
            rx.link("dataPrivacy")
        )
    }

    /**
     * Register and purchase ids match the action methods below; purchase is placed on the left
     * side of the button bar.
     */
    override fun createButtons() {
        addActionButton("register")
        addHelpButton("licensing.html")
        addActionButton("purchase", ButtonBar.ButtonData.LEFT)
        addCancelButton()
    }

    /**
     * The default apply just closes; registration happens through the separate register action.
     */
    @DialogAction
    override fun apply(): DialogResult = DialogResult.CLOSE

    @DialogAction
    fun register(): Task<*>? {
        val email = emailField.text?.trim()
        if (email.isNullOrBlank()) {
            showError("fillEmail")
            return null
        }
        if (!JMail.isValid(email)) {
            showError("invalidEmail")
            return null
        }
        return when {
            accountRadio.isSelected -> {
                // An unregistered account gets a login email; an already registered account just
                // closes the dialog.
                if (!Settings.isRegisteredInDbSchema) {
                    return sendAccountLoginEmail()
                }
                close()
                null
            }
            licenseKeyRadio.isSelected -> {
                // Only a blank check here; registerLicenseKey trims the text and checks that the
                // key is complete.
                val licenseKey = licenseField.text
                if (licenseKey.isNullOrBlank()) {
                    showError("fillFields")
                    return null
                }
                registerLicenseKey()
            }
            flsRadio.isSelected -> registerFls()
            else -> {
                // Reached only if no radio is selected.
                log.w { "no registration method selected; this shouldn't happen" }
                null
            }
        }
    }

    /**
     * Checks in order that the key is complete, parses it, rejects floating keys and keys not
     * valid for this build, and maps any parse exception to a generic invalid message; unpaid
     * licenses register at once, paid ones go through online activation.
     */
    private fun registerLicenseKey(): Task<*>? {
        val key = licenseField.text.trim()
        if (!LicenseKeyFormat.isComplete(key)) {
            log.i(category = LogCategory.USER) { "the pasted license key text is incomplete" }
            showError(rx.message("incompleteLicense.text"))
            return null
        }
        // Declared outside try and assigned inside it; the catch always returns, so license is
        // definitely assigned below.
        val license: License
        try {
            license = AppContext.licenseCodec.findLicense(key)
            if (license is FloatingLicenseKey) {
                showError(rx.message("registerFloatingKeyNotAllowed.text", DocumentationUrls.baseUrl))
                return null
            }
            if (!AppContext.buildInfo.isLicenseValidForCurrentBuild(license)) {
                log.w { "license is not compatible with build or is not active licenseKeyId=[${license.licenseKeyId}], customerEmail=[${license.customerEmail}]" }
                showError(rx.message("renewExpiredLicense.text", RenewalUrls.getRedirectUrl(license.licenseKeyId)))
                return null
            }
        } catch (e: Exception) {
            log.w(e, LogCategory.USER) { "failed to parse license key" }
            showError(rx.message("invalidLicense.text"))
            return null
        }
        if (!license.isPaid) {
            completeRegistration(license, key)
            return null
        }
        val installationId = Settings.installationId.current()
        val userEmail = emailField.text.trim()
        // The first callback handles a server response, registering only on success; the second
        // handles a thrown error such as an unreachable server.
        return ActivationTask(key, license, installationId, userEmail,
            { response: ActivationResponse ->
                when (response) {
                    is SuccessActivationResponse -> completeRegistration(license, key)
                    is ErrorActivationResponse -> {
                        log.w { response.error.toString() }
                        rx.showError(dialogPane.scene, response.error.toString())
                    }
                }
            },
            { e: Throwable ->
                log.w(e)
                // offer offline activation when the activation server cannot be reached
                val confirmed = OfflineActivationDialog(
                    dialogScene(),
                    license.licenseKeyId,
                    Settings.installationId.current(),
                    emailField.text.trim()
                ).showDialog().isPresent
                // Registration completes only if the offline dialog returned a value; a cancelled
                // dialog leaves the license unregistered.
                if (confirmed) {
                    completeRegistration(license, key)
                }
            }
        )
    }

    /**
     * Host and port are only checked for being non-blank and are passed on as trimmed strings;
     * this dialog is passed to the task as well.
     */
    private fun registerFls(): Task<*>? {
        val serverHost = hostField.text?.trim().orEmpty()
        val serverPort = portField.text?.trim().orEmpty()
        if (serverHost.isBlank() || serverPort.isBlank()) {
            showError("fillFlsFields")
            return null
        }
        val email = emailField.text.trim()
        return FlsRegistrationTask(serverHost, serverPort, email, this)
    }

    /**
     * A build too old for the current license replaces the summary with a renewal message that
     * links to that license's renewal page; the email field is locked once an account is
     * registered.
     */
    private fun refreshLicenseStatus() {
        val currentLicense = AppContext.currentLicense()
        licenseInfoLabel.setText(if (currentLicense != null && AppContext.isBuildOutdatedFor(currentLicense)) {
            rx.message("renewOutdatedBuild.text", RenewalUrls.getRedirectUrl(currentLicense.licenseKeyId))
        } else {
            AppContext.licenseSummary()
        })
        updateLicenseStatus()
        emailField.isDisable = Settings.isRegisteredInDbSchema
        rx.refresh()
    }

    /**
     * The when is used as a value with no else, so the compiler requires every license state type
     * to be mapped; a new state fails to compile until it is added here.
     */
    private fun updateLicenseStatus() {
        val state = AppContext.licenseState()
        val key = when (state) {
            is TrialState -> "licenseStatus.trial"
            is ExpiredState -> "licenseStatus.expired"
            is LicensedFloatingState,
            is LicensedState -> "licenseStatus.licensed"
            is CommunityState,
            is NoLicenseFloatingState,
            is CommunityEvaluableState -> "licenseStatus.none"
        }
        // The key is a prefix for two messages: a TrialState reads "licenseStatus.trial.text" for
        // the label and "licenseStatus.trial.icon" for the icon name to look up.
        statusText.setText(rx.message("$key.text"))
        statusIcon.setGraphic(IconRegistry.byName(rx.message("$key.icon")))
        val edition = AppContext.edition()
        editionBadge.setText(
            when (edition) {
                LicenseEdition.ARCHITECT -> rx.message("editionArchitect.text")
                LicenseEdition.PRO -> rx.message("editionPro.text")
                null -> ""
            }
        )
        // With no edition the badge is hidden and also unmanaged, so it takes no space in the row.
        editionBadge.isVisible = edition != null
        editionBadge.isManaged = edition != null
    }

    @DialogAction
    fun purchase() {
        // The AI variant opens the purchase page for the "ai" product; otherwise the default
        // purchase URL is used.
        val url = if (aiAccountLogin) PurchaseUrls.getPurchaseUrl("ai") else PurchaseUrls.getPurchaseUrl()
        Browsers.browse(scene, url)
    }

    @DialogAction
    fun dataPrivacy() {
        Browsers.browse(scene, DocumentationUrls.dataPrivacyUrl)
    }

    @DialogAction
    fun useOwnAiSubscription() {
        // Closes this dialog first and opens the subscription dialog on a later event-loop pass,
        // so it shows after this one is gone.
        close()
        Platform.runLater { AiSubscriptionDialog(scene, null).showDialog() }
    }

    /**
     * Enabled only when the account is registered, via the flag defined in init.
     */
    @DialogAction(enabledIf = "flagIsRegisteredInDbSchemaAccount")
    fun customerArea() {
        Browsers.browse(scene, AccountUrls.customerArea())
    }

    @DialogAction
    fun contactSupport() {
        ConfigDialog(dialogScene().window).showDialog()
    }

    /**
     * Enabled only while no account is registered; the email is stored in Settings before the task
     * starts, so it stays saved even if sending fails.
     */
    @DialogAction(enabledIfNot = "flagIsRegisteredInDbSchemaAccount")
    fun sendAccountLoginEmail(): Task<*>? {
        val email: String? = emailField.text?.trim()
        if (email.isNullOrBlank()) {
            rx.showError(dialogPane.scene, "fillEmail")
            emailField.requestFocus()
            return null
        }
        Settings.userEmail.set(email)
        return AccountLoginEmailTask(this, email)
    }

    /**
     * Asks the user for the validation code; cancelling the prompt returns null and ends the
     * method without running a task.
     */
    fun requestValidationCode(userId: Long, userEmail: String? = null) {
        val productCode = rx.promptText(dialogPane.scene, "validationCode", userEmail)?.trim() ?: return
        rx.runTask(ValidationCodeTask(this, userId, productCode))
    }

    /**
     * Visible only for a registered account; the status is refreshed after the unregister dialog
     * returns, which also re-enables the email field when the account is gone.
     */
    @DialogAction(visibleIf = "flagIsRegisteredInDbSchemaAccount")
    fun unregister() {
        UnregisterDialog(scene).showDialog()
        refreshLicenseStatus()
    }

    @DialogAction
    fun copyLicenseInfoToClipboard() {
        // A blank label copies nothing and shows no toast.
        if (licenseInfoLabel.text().isBlank()) return
        val clipboard = Clipboard.getSystemClipboard()
        val content = ClipboardContent()
        content.putString(licenseInfoLabel.text())
        clipboard.setContent(content)
        rx.showToast(dialogPane.scene, "contentCopiedToClipboard")
    }

    /**
     * Enabled only when the account is registered; the returned task is run by the dialog action
     * machinery.
     */
    @DialogAction(enabledIf = "flagIsRegisteredInDbSchemaAccount")
    fun downloadLicense(): Task<*> = DownloadLicenseTask(this)

    @DialogAction
    fun loadFromFile() {
        val fileForOpen = FileChoosers.choose(
            dialogScene(),
            "Choose File",
            FileDialogMode.open,
            arrayOf(FileExtension.TXT)
        ) ?: return
        val licenses = mutableListOf<String>()
        val seatPositions = mutableListOf<Int>()
        val line = StringBuilder()
        try {
            fileForOpen.bufferedReader().use { reader ->
                reader.lineSequence().forEach {
                    val trimmed = it.trim()
                    if (trimmed.isNotEmpty()) {
                        line.append(trimmed).append("\n")
                    }
                    // each seat's key block ends with this marker line
                    if (trimmed.startsWith("#### END ####")) {
                        val licenseKeyPart = line.toString()
                        licenses.add(licenseKeyPart)
                        line.clear()
                        // Records the 1-based position of the block just closed; with two marked
                        // blocks seatPositions becomes [1, 2].
                        seatPositions.add(licenses.size)
                    }
                }
            }
            // Text after the last marker becomes one more entry in licenses but gets no seat
            // position.
            if (line.isNotEmpty()) {
                val licenseKeyPart = line.toString()
                licenses.add(licenseKeyPart)
            }
            when {
                licenses.size > 1 -> {
                    // The seat choice defaults to 1, and a chosen position n loads licenses[n -
                    // 1]; an empty file leaves the key field untouched.
                    val dialog = ChoiceDialog(1, seatPositions)
                    rx.initDialog(dialog, "chooseSeatDialog")
                    dialog.showAndWait().ifPresent {
                        licenseField.text = licenses[it - 1]
                    }
                }
                licenses.size == 1 -> {
                    licenseField.text = licenses[0]
                }
            }
        } catch (e: IOException) {
            // Read errors are shown to the user instead of being thrown out of the action.
            rx.showException(dialogScene(), e)
        }
    }

    /**
     * Attaches the key to the license session, stores the type as LICENSE_KEY so init picks the
     * key method next time, saves the trimmed email, confirms and closes.
     */
    private fun completeRegistration(license: License, key: String) {
        log.i { rx.message("registeringLicenseLog.text", license.licenseKeyId, license.customerEmail) }
        AppContext.licenseSession.attachKey(key)
        Settings.licenseType.set("LICENSE_KEY")
        Settings.userEmail.set(emailField.text.trim())
        rx.showInformation(dialogPane.scene, "registrationSucceed")
        close()
    }

    companion object {
        /**
         * One logger shared by all instances, used by the registration paths for user-facing and
         * warning entries.
         */
        private val log = LogWrapper(LogManager.getLogger(loggerNameOf(Companion::class.java)))
    }

}
