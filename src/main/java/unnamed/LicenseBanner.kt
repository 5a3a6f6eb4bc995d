/*
 * Drives the purchase or licence button on a scene from the current licence state and opens files
 * handed to the scene. updateLicenseButton reads AppContext.licenseState() and picks one branch by
 * state type. The branch sets the button's texts and click handler and records a short tag in
 * stateKey. Each click handler first logs that tag, then opens a browser page or a dialog. The
 * companion's activeScene is shared by all instances: constructing a banner on a WelcomeScene
 * replaces it, and refresh and requestExit act on whichever scene is stored.
 */
package unnamed

import com.alravia.dbschema.schema.Project
import com.alravia.dbschema.sys.licensing.states.BaseLicenseState
import com.alravia.dbschema.sys.licensing.states.CommunityEvaluableState
import com.alravia.dbschema.sys.licensing.states.CommunityState
import com.alravia.dbschema.sys.licensing.states.ExpiredState
import com.alravia.dbschema.sys.licensing.states.LicensedFloatingState
import com.alravia.dbschema.sys.licensing.states.LicensedState
import com.alravia.dbschema.sys.licensing.states.NoLicenseFloatingState
import com.alravia.dbschema.sys.licensing.states.TrialState
import java.io.File
import javafx.concurrent.Task
import javafx.scene.Scene
import org.apache.logging.log4j.LogManager

/**
 * Open so MainMenu can extend it and reuse updateLicenseButton and hasFullAccess. A null
 * purchaseButton turns updateLicenseButton into a no-op.
 */
@Suppress("WeakerAccess")
open class LicenseBanner(
    val scene: Scene,
    private val purchaseButton: PurchaseButton?,
    /**
     * Display the "licensed version" button
     */
    private val showAbout: Boolean
) {
    /**
     * Text lookup tied to this class; every button label and the trial message are read through
     * it.
     */
    private val messages: DialogHelper = DialogHelper(LicenseBanner::class, this)

    /**
     * Tag for the branch chosen by the latest updateLicenseButton call, or null when that branch
     * sets none; logWelcomeClick prints null as "unknown".
     */
    var stateKey: String? = null
        private set

    /**
     * The task is only built here; the caller decides when to run it.
     */
    fun createImportTask(file: File?): Task<*> = ImportFileTask(file, this)

    init{
        // The most recently constructed banner on a WelcomeScene wins; nothing here clears the
        // reference.
        if (scene is WelcomeScene) {
            activeScene = scene
        }
    }


    companion object {

        private val log = LogWrapper(LogManager.getLogger(loggerNameOf(Companion::class.java)))

        var activeScene: WelcomeScene? = null

        fun activateTrial() {
            AppContext.activateTrial()
        }

        /** Shows the current licence state in the welcome window. */
        fun refresh() {
            // Does nothing when no welcome scene has been stored.
            activeScene?.refreshLicenseView()
        }

        /** Closes the welcome window so the program can exit; false when there is none showing. */
        fun requestExit(): Boolean {
            // Returns false when there is no stored scene or that scene has no window.
            val window = activeScene?.window ?: return false
            if (!window.isShowing) return false
            window.hide()
            return true
        }
    }

    fun openFile(file: File) {
        // A ".dbs" file opens as a task whose failure shows as any task's does, and only while the
        // licence is active; otherwise it is ignored. Other files open through TaskScheduler.
        if (file.name.endsWith(".dbs")) {
            if (AppContext.licenseState().isActive()) {
                DialogHelper(LicenseBanner::class, scene).runTask(OpenProjectTask(scene, file))
            }
        } else {
            // Non-".dbs" files skip the licence check and open through openProjectFile.
            TaskScheduler.execute { openProjectFile(file) }
        }
    }

    private fun openProjectFile(file: File) {
        // Opens an editor for a project named after the file, then the file itself; a null editor
        // means nothing opens.
        WorkspaceHolder.openEditor(Project(file.name), scene.window)?.openFile(file, null, false)
    }

    fun hasFullAccess() : Boolean {
        // An account licence grants full access whatever the licence state is.
        if ( AppContext.licenseClient.licenseType == LicenseType.ACCOUNT ) return true;
        val state = AppContext.licenseState()
        // && binds tighter than ||, so this means (active and not trial) or floating-validating.
        // An active TrialState gives false, and a NoLicenseFloatingState gives true even when
        // inactive.
        return state.isActive() && state !is TrialState || state is NoLicenseFloatingState
    }

    fun updateLicenseButton() {
        if (purchaseButton == null) return

        // Cleared first so a branch that sets no tag leaves null rather than the previous tag.
        stateKey = null
        val today = DayCalc.toDateTime(AppServices.clock().now())
        val licenseAccess = AppContext.licenseState()
        when (licenseAccess) {
            is ExpiredState -> {
                stateKey = "expired-renewal"
                purchaseButton.setRightText(messages.getText("renewalRequired.text"))
                purchaseButton.setLeftText(messages.getText("altRenew.text"))
                // The handler captures this state object, so a later state change does not alter
                // what a click renews.
                purchaseButton.setOnAction { onRenewClick(licenseAccess) }
            }
            is LicensedState -> {
                val license = AppServices.licenses().findLicense(licenseAccess.e())
                val licenseEnd = AppServices.licenseDates().getExpiryDateTime(license)
                val daysLeft = DayCalc.daysBetween(today, licenseEnd)
                // `!= true` treats a null auto-renewal as not renewing. Example: 10 days left with
                // no auto-renewal takes this branch; 30 days left falls through to the about or
                // empty cases.
                if (daysLeft < 14L && license.isAutoRenewal != true) {
                    purchaseButton.setRightText(
                            if (daysLeft < 0L) messages.getText("getUpgrades.text")
                            else messages.getText("upgradesExpires.text").replace(Regex("\\{xxx}"), "" + daysLeft)
                    )
                    stateKey = "licensed-upgrades"
                    purchaseButton.setLeftText(messages.getText("altRenew.text"))
                    purchaseButton.setOnAction { onUpgradeClick(license) }
                } else if (showAbout) {
                    stateKey = "licensed-about"
                    purchaseButton.setRightText(messages.getText(licensedLabelKey(license.edition)))
                    purchaseButton.setLeftText(messages.getText("altRegistered.text"))
                    purchaseButton.setOnAction { onAboutClick() }
                } else {
                    // The left text and action are left untouched; the hasRightText check below
                    // decides visibility.
                    purchaseButton.setRightText("")
                }


            }
            is TrialState -> {
                // Example: 3 days left is under 5, so the expiry text reads "3"; 20 days left
                // shows the plain purchase text.
                val daysLeft = DayCalc.daysBetween(today, licenseAccess.expirationTime())
                stateKey = "trial-purchase"
                // The action and tag are the same in both branches below, so they are set once
                // here.
                purchaseButton.setOnAction { onTrialPurchaseClick() }
                if (daysLeft < 5L) {
                    purchaseButton.setRightText(messages.getText("proExpires.text").replace(Regex("\\{xxx}"), "$daysLeft"))
                    purchaseButton.setLeftText(messages.getText("altTrial.text"))
                } else {
                    purchaseButton.setRightText(messages.getText("purchasePro.text"))
                    purchaseButton.setLeftText(messages.getText("altTrial.text"))
                }
            }
            is CommunityEvaluableState -> {
                stateKey = "evaluable-activate"
                purchaseButton.setRightText(messages.getText("activateTrial.text"))
                purchaseButton.setLeftText(messages.getText("altEvaluable.text"))
                purchaseButton.setOnAction { onActivateTrialClick() }
            }
            is LicensedFloatingState -> {
                // Without showAbout this branch changes nothing, so the button keeps any text and
                // action an earlier call set.
                if (showAbout) {
                    stateKey = "floating-about"
                    purchaseButton.setRightText(messages.getText(licensedFloatingLabelKey(licenseAccess.edition())))
                    purchaseButton.setLeftText(messages.getText("altRegistered.text"))
                    purchaseButton.setOnAction { onFloatingAboutClick() }
                }
            }
            is NoLicenseFloatingState -> {
                stateKey = "floating-validating"
                purchaseButton.setRightText(messages.getText("validatingFloatingLicense.text"))
                // The click handler is removed while the floating licence is being validated.
                purchaseButton.setOnAction(null)
            }
            is CommunityState -> {
                stateKey = "community-purchase"
                purchaseButton.setRightText(messages.getText("purchasePro.text"))
                purchaseButton.setLeftText(messages.getText("altCommunity.text"))
                purchaseButton.setOnAction { onCommunityPurchaseClick() }
            }
        }
        // Runs after every branch, so the button is visible only when some right text is set.
        purchaseButton.setVisible(purchaseButton.hasRightText())
    }

    private fun logWelcomeClick() {
        // Clicks are logged only when the banner sits on the welcome scene.
        if (scene is WelcomeScene) {
            log.debug { welcomeClickMessage() }
        }
    }

    private fun welcomeClickMessage() = "Welcome purchase click: ${stateKey ?: "unknown"}"

    private fun onRenewClick(licenseAccess: BaseLicenseState) {
        logWelcomeClick()
        // The cast holds because this handler is wired only in the ExpiredState branch.
        openUrl(AppServices.licenses().findLicense((licenseAccess as ExpiredState).e()).licenseKeyId)
    }

    private fun onUpgradeClick(license: License) {
        logWelcomeClick()
        openUrl(license.licenseKeyId)
    }

    private fun onAboutClick() {
        logWelcomeClick()
        // `!!` throws if the scene is not attached to a window.
        AboutDialog(scene.window!!).showDialog()
    }

    private fun licensedLabelKey(edition: LicenseEdition) =
        when (edition) {
            LicenseEdition.ARCHITECT -> "licensedArchitect.text"
            LicenseEdition.PRO -> "licensedPro.text"
        }

    private fun licensedFloatingLabelKey(edition: LicenseEdition) =
        when (edition) {
            LicenseEdition.ARCHITECT -> "licensedArchitectFloating.text"
            LicenseEdition.PRO -> "licensedProFloating.text"
        }

    private fun onTrialPurchaseClick() {
        logWelcomeClick()
        Browsers.browse(scene, PurchaseUrls.getPurchaseUrl())
    }

    private fun onActivateTrialClick() {
        logWelcomeClick()
        activateTrial()
        // The success message is shown as soon as activateTrial returns.
        messages.showInformation(scene, "activateTrialSucceed")
    }

    private fun onFloatingAboutClick() {
        logWelcomeClick()
        AboutDialog(scene.window!!).showDialog()
    }

    private fun onCommunityPurchaseClick() {
        logWelcomeClick()
        Browsers.browse(scene, PurchaseUrls.getPurchaseUrl())
    }

    private fun openUrl(licenseKeyId: String) {
        // Restricted workspace scenes never open the renewal page; scenes that are not a
        // WorkspaceHolder always do.
        if ((scene as? WorkspaceHolder)?.isRestricted() == true) return
        Browsers.browse(scene, RenewalUrls.getRedirectUrl(licenseKeyId))
    }

}
