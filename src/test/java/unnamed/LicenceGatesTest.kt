/*
 * Sets a licence state through AppContext.licenseStateMachine and reloads it as the program does
 * at start, then asks each gate in turn. The state is shared by all tests, so each check begins
 * with startWith. Both free states close every gate and leave no bound licence, current licence or
 * upgrade URL. Starting a trial from CommunityEvaluableState sends one listener change and opens
 * the PRO gates but not ARCHITECT.
 */
package unnamed

import com.alravia.dbschema.sys.licensing.states.BaseLicenseState
import com.alravia.dbschema.sys.licensing.states.CommunityEvaluableState
import com.alravia.dbschema.sys.licensing.states.CommunityState
import com.alravia.dbschema.sys.licensing.states.TrialState
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The program's own licence state, loaded from the stored state as at start, and the gates other parts ask. */
class LicenceGatesTest {
    private fun startWith(state: BaseLicenseState) {
        AppContext.licenseStateMachine.activate(state)
        AppContext.loadLicenseState()
    }

    @Test
    fun theFreeEditionOpensNoGate() {
        // Both free states: the evaluable one, and a community state stamped with the clock's
        // current time.
        for (state in listOf(CommunityEvaluableState, CommunityState(DayCalc.toLocalDateTime(AppClock.current().now())))) {
            startWith(state)
            assertEquals(state, AppContext.licenseState())
            assertNull(AppContext.edition())
            assertFalse(AppContext.hasEdition(LicenseEdition.PRO))
            assertFalse(Licensing.status().isProActive())
            assertFalse(Licensing.hasAiLicense())
            assertFalse(ProGate.INSTANCE.isLicensed())
            assertFalse(AppContext.licenseState().isBound())
            assertNull(AppContext.currentLicense())
            assertNull(AppContext.upgradeUrl())
            // nothing to unregister
            AppContext.licenseSession.unregister()
            assertEquals(state, AppContext.licenseState())
        }
    }

    @Test
    fun theTrialStartsFromTheEvaluableStateAndGivesPro() {
        startWith(CommunityEvaluableState)
        val changes = mutableListOf<Pair<BaseLicenseState, BaseLicenseState>>()
        // Records each old-to-new pair; the listener is removed in finally so it sees no other
        // test's changes.
        val listener = object : LicenseListener {
            override fun onLicenseStateChanged(aOldLicenseState: BaseLicenseState, aNewLicenseState: BaseLicenseState) {
                changes += aOldLicenseState to aNewLicenseState
            }
        }
        Licensing.listeners().add(listener)
        try {
            assertTrue(AppContext.activateTrial())
        } finally {
            Licensing.listeners().remove(listener)
        }
        val trial = assertInstanceOf(TrialState::class.java, AppContext.licenseState())
        // Exactly one change, from the evaluable state to the new trial.
        assertEquals(listOf<Pair<BaseLicenseState, BaseLicenseState>>(CommunityEvaluableState to trial), changes)
        assertTrue(AppContext.hasEdition(LicenseEdition.PRO))
        assertFalse(AppContext.hasEdition(LicenseEdition.ARCHITECT))
        assertTrue(Licensing.status().isProActive())
        assertTrue(ProGate.INSTANCE.isLicensed())
        assertTrue(AppContext.licenseState().isBound())
        // stored: the next start finds the trial; a second start of it is refused
        assertEquals(trial, AppContext.loadLicenseState().state)
        assertFalse(AppContext.activateTrial())
    }
}
