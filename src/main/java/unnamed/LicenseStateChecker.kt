package unnamed

import com.alravia.dbschema.sys.licensing.states.BaseLicenseState
import com.alravia.dbschema.sys.licensing.states.CommunityState
import com.alravia.dbschema.sys.licensing.states.TrialState

/** Checks the active licensing state against the 45-day Community window. */
class LicenseStateChecker(
    private val clock: Clock,
    private val communityOverride: () -> Boolean?,
    private val trialListener: (trialActive: Boolean) -> Unit,
) {
    /**
     * Returns false for every state other than Community. For a Community state it returns the
     * value of [communityOverride] when that gives one, else whether the state lies within the
     * 45-day window. On every check it also reports via [trialListener] whether [state] is a trial.
     */
    fun allowsUse(state: BaseLicenseState): Boolean {
        // The override is read before the state is matched, so it is called on every check, even
        // for non-Community states where its value is ignored.
        val override = communityOverride()

        val allowed = when (state) {
            is CommunityState -> override ?: isWithinGracePeriod(state)
            else -> false
        }

        // The listener runs for every state, including states that were refused.
        trialListener(state is TrialState)
        return allowed
    }

    private fun isWithinGracePeriod(state: CommunityState): Boolean {
        val today = clock.now().toLocalDateTime()
        // The comparison is strictly after, so a date exactly 45 days before now falls outside the
        // window.
        return state.e().isAfter(today.minusDays(GRACE_PERIOD_DAYS))
    }

    companion object {
        private const val GRACE_PERIOD_DAYS = 45L
    }
}
