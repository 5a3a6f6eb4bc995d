/*
 * Maps a license state to a renewal record, or null when nothing is due, and records which
 * milestone was already reported. Until recordRenewal saves a Renewal's milestone, evaluateRenewal
 * keeps returning that same Renewal for the key.
 */
package unnamed

import com.alravia.dbschema.sys.licensing.states.BaseLicenseState
import com.alravia.dbschema.sys.licensing.states.CommunityEvaluableState
import com.alravia.dbschema.sys.licensing.states.CommunityState
import com.alravia.dbschema.sys.licensing.states.ExpiredState
import com.alravia.dbschema.sys.licensing.states.LicensedState
import com.alravia.dbschema.sys.licensing.states.TrialState
import java.time.LocalDateTime

/**
 * Decides whether a renewal notice is due for a license state. Community
 * states prompt every few cycles, trials in their last days, expired states
 * always, and licensed states once per expiry milestone and key.
 */
class RenewalEvaluator(
    private val expirationCalculator: LicenseExpiryChecker,
    private val clock: Clock,
    private val milestoneStore: MilestoneStore,
) {
    fun evaluateRenewal(
        state: BaseLicenseState,
        cycle: Int,
        dismissed: Boolean,
        checkExpiry: Boolean,
        licenses: LicenseRepository,
    ): RenewalRecord? = when (state) {
        is TrialState -> {
            val daysLeft = DayCalc.daysBetween(now(), state.expirationTime())
            // Overdue trials give negative daysLeft and also count, so a trial with 4 or -2 days
            // left is due unless dismissed.
            if (!dismissed && daysLeft < 5) RenewalDue else null
        }

        is CommunityState -> {
            // Cycle 0 also qualifies, since 0 % 7 == 0.
            if (!dismissed && cycle % 7 == 0) RenewalDue else null
        }

        is CommunityEvaluableState -> {
            if (!dismissed && cycle % 4 == 0) RenewalDue else null
        }

        is ExpiredState -> {
            // Ignores dismissed and cycle, and carries no key id, so recordRenewal never saves it
            // and it returns on every call.
            Renewal(ExpiredNotEntitled.INSTANCE, null)
        }

        is LicensedState -> {
            val license = licenses.findLicense(state.e())
            // A null isPerpetual counts as not perpetual.
            if (license.isPerpetual == true || !checkExpiry) {
                null
            } else {
                val milestone = milestoneForDaysLeft(DayCalc.daysBetween(now(), expirationCalculator.getExpiryDateTime(license)))
                // The store keeps one entry, so a milestone saved for another key never suppresses
                // this one.
                if (milestone != null && milestone != milestoneStore.findMilestone(license.licenseKeyId)) {
                    Renewal(milestone, license.licenseKeyId)
                } else {
                    null
                }
            }
        }

        else -> null
    }

    fun recordRenewal(record: RenewalRecord) {
        if (record is Renewal && record.licenseKeyId != null) {
            milestoneStore.saveMilestone(record.licenseKeyId, record.milestone)
        }
    }

    /**
     * Integer division buckets overdue months, e.g. 10 days left gives DAYS_14, 0 gives LAST_DAY,
     * and -65 gives ExpiredEntitled(2).
     */
    private fun milestoneForDaysLeft(daysLeft: Long): EntitlementStatus? = when {
        daysLeft >= 14 -> null
        daysLeft >= 7 -> ExpiryReminder.DAYS_14
        daysLeft >= 1 -> ExpiryReminder.DAYS_7
        daysLeft >= 0 -> ExpiryReminder.LAST_DAY
        else -> ExpiredEntitled((-daysLeft) / 30)
    }

    private fun now(): LocalDateTime = DayCalc.toLocalDateTime(clock.now())

    companion object
}
