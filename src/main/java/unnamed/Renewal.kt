package unnamed

/**
 * Renewal notice for a reached milestone, optionally tied to a license key id.
 */
data class Renewal(val milestone: EntitlementStatus, val licenseKeyId: String?) : RenewalRecord
