/*
 * Fills the licence dialog's content pane with a pasted key and calls register, expecting a
 * refusal. register returns null and an alert shows the dialog's invalidLicense.text message. The
 * stored licence type, the licence state and the current licence stay as they were. The community
 * state is activated and loaded first, so the before-and-after comparison starts from a known
 * state.
 */
package unnamed

import com.alravia.dbschema.sys.licensing.states.CommunityState
import javafx.application.Platform
import javafx.scene.Parent
import javafx.scene.Scene
import javafx.scene.control.DialogPane
import javafx.scene.control.RadioButton
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.scene.layout.Pane
import javafx.stage.Stage
import javafx.stage.Window
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** The licence dialog's registration of a pasted key, through its own `register` action. */
class LicenceDialogTest {
    @Test
    fun aPastedKeyIsRefusedWithTheProgramsMessageAndNothingIsStored() {
        AppContext.licenseStateMachine.activate(CommunityState(DayCalc.toLocalDateTime(AppClock.current().now())))
        AppContext.loadLicenseState()
        val typeBefore = Settings.licenseType.value()
        val stateBefore = AppContext.licenseState()
        val key = """
            ID=K-1001
            EDITION=PRO
            SEAT_NUMBER=1
            VALID_UNTIL_DATE=2099-12-31
            SIGNATURE=00ff00ff
            #### END ####
        """.trimIndent()
        val dialog = FxTest.run {
            val stage = Stage().apply { scene = Scene(Pane()); show() }
            LicenseDialog(stage.scene).also { d ->
                val content = d.createContentPane() as Parent
                (content.lookup("#radioLicenseKey") as RadioButton).isSelected = true
                (content.lookup("#licenseField") as TextArea).text = key
                (content.lookup("#emailField") as TextField).text = "someone@example.com"
            }
        }
        // The windows already showing are noted, so the alert is found as the first new one.
        val before = FxTest.run { Window.getWindows().filter { it.isShowing }.toSet() }
        // Posted without waiting, so the test thread is free to look for the alert register opens.
        Platform.runLater { assertNull(dialog.register()) }
        var alert: Window? = null
        // Up to 200 tries, 50 ms apart; once the alert is found the loop neither looks again nor
        // sleeps.
        repeat(200) {
            alert = alert ?: FxTest.run { Window.getWindows().firstOrNull { it.isShowing && it !in before } }
            if (alert == null) Thread.sleep(50)
        }
        // Reads the alert's text and hides every showing window in the same JavaFX run.
        val message = FxTest.run { ((alert!!.scene.root as DialogPane).contentText).also { Window.getWindows().filter { it.isShowing }.toList().forEach { it.hide() } } }
        assertEquals(dialog.rx.message("invalidLicense.text"), message)
        assertEquals(typeBefore, Settings.licenseType.value())
        assertEquals(stateBefore, AppContext.licenseState())
        assertNull(AppContext.currentLicense())
    }
}
