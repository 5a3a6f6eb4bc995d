package unnamed

import com.alravia.dbschema.sys.licensing.states.BaseLicenseState
import com.alravia.dbschema.sys.licensing.states.ExpiredState
import com.alravia.dbschema.sys.licensing.states.LicensedState

/**
 * Classifies the [RenewalStatus] of the active licensing state from the term end of its
 * installed [License].
 */
class LicenseRenewalChecker(
    private val licenseRepository: LicenseRepository,
    private val termCalculator: LicenseExpiryChecker,
    private val clock: Clock,
) {
    /**
     * Returns the [RenewalStatus] for [state], or null when the state holds no license of its
     * own to check.
     */
    fun renewalStatusFor(state: BaseLicenseState): RenewalStatus? = when (state) {
        is LicensedState -> {
            val license = licenseRepository.findLicense(state.e())
            val daysUntilTermEnd = daysUntilTermEnd(license)
            // Zero counts as licensed, so on the term-end day the state is still LICENSED; only a
            // negative count gives EXPIRED_ENTITLED_TO_THIS_BUILD.
            if (daysUntilTermEnd >= 0) RenewalStatus.LICENSED else RenewalStatus.EXPIRED_ENTITLED_TO_THIS_BUILD
        }

        is ExpiredState -> RenewalStatus.UNLICENSED

        else -> {
            logger.debug {
                "got state=[${state.javaClass}]; it holds no license of its own, so there is no renewal scenario for it"
            }
            // Null means there is nothing to classify, unlike ExpiredState, which always maps to
            // UNLICENSED.
            null
        }
    }

    /** Time from now to the term end of [license], negative once the term has passed. */
    private fun daysUntilTermEnd(
        license: License,
    ): Long {
        // Now comes from the injected clock rather than the system time.
        val today = clock.now().toLocalDateTime()

        return today daysUntil termCalculator.getExpiryDateTime(license)
    }

    private companion object {
        private val logger = lazyLogger()
    }
}
