/*
 * Shows the dialog for one renewal outcome, loading its texts from the resource group named by the
 * outcome's lowercase name and choosing buttons by that outcome. Each button key names an
 * @FxAction method below, which acts on the current license key id.
 */
package unnamed

import javafx.scene.Node
import javafx.stage.Window

class RenewalDialog(window: Window, private val context: ConnectorWorkspace, private val dialogType: RenewalOutcome) : BaseDialog(window, resourceKey = dialogType.name.lowercase()) {
    /**
     * Read once when the dialog is built, and empty when there is no current license; the content
     * text, support subject and renewal link all use it.
     */
    private val licenseKey = AppContext.currentLicense()?.licenseKeyId ?: ""

    override fun createContentPane(): Node {
        return rx.label("content", licenseKey)
    }

    override fun createButtons() {
        // Success offers only the refresh-and-close action, while every other outcome adds a close
        // button after its actions.
        when (dialogType) {
            RenewalOutcome.REFRESH_SUCCEEDED -> {
                addActionButton("refreshRenewalTabAndClose")
            }
            RenewalOutcome.REFRESH_FAILED -> {
                addActionButton("contactSupport")
                addCloseButton()
            }
            RenewalOutcome.NO_RENEWAL_WHILE_UNLICENSED -> {
                addActionButton("contactSupport")
                addActionButton("registerLicense")
                addCloseButton()
            }
            RenewalOutcome.NO_RENEWAL_WHILE_LICENSED -> {
                addActionButton("buyRenewal")
                addCloseButton()
            }
        }
    }

    @FxAction
    fun refreshRenewalTabAndClose() {
        // Reloads the workspace's renewal tab first, then closes this dialog.
        context.reloadRenewalTab()
        this.close()
    }

    @FxAction
    fun contactSupport() {
        ConfigDialog(dialogScene().window).withSubject(rx.text("supportSubject.text", licenseKey)).showDialog()
    }

    @FxAction
    fun registerLicense() {
        LicenseDialog(dialogScene()).showDialog()
    }

    @FxAction
    fun buyRenewal() {
        Browsers.openUrl(dialogScene(), RenewalUrls.getRedirectUrl(licenseKey))
    }
}
