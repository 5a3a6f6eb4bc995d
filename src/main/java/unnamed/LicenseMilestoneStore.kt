package unnamed

/**
 * Stores the last reported renewal milestone as a single `keyId:milestone`
 * preference entry; a lookup for another key id finds nothing.
 */
class LicenseMilestoneStore : MilestoneStore {
    override fun findMilestone(keyId: String): EntitlementStatus? {
        val stored = LicensePreferences.milestoneEntry().read() ?: return null
        // Only one key id is kept. Saving for another key replaces it, and lookups for the old key
        // find nothing.
        if (stored.substringBefore(':') != keyId) {
            return null
        }
        // The code is everything after the first ':'.
        return EntitlementStatus.fromCode(stored.substringAfter(':'))
    }

    override fun saveMilestone(keyId: String, milestone: EntitlementStatus) {
        LicensePreferences.milestoneEntry().write("$keyId:${milestone.code}")
    }
}
