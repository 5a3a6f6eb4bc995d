package unnamed

object RenewalOutcomeResolver {

    /**
     * Whether [licenseType] has a concrete licensing source — not NONE, i.e. it is not unlicensed.
     */
    fun hasLicenseSource(licenseType: LicenseType): Boolean = when (licenseType) {
        // The when has no else, so a new LicenseType will not compile until it is classified here.
        LicenseType.NONE -> false
        LicenseType.ACCOUNT, LicenseType.LICENSE_KEY, LicenseType.ON_PREMISE_FLS -> true
    }

    /**
     * Maps one [result] of a licence refresh, together with the licence-state [scenario] the user
     * held, to a [RenewalOutcome]. [result] says how the refresh went; [scenario] only matters
     * when the refresh was skipped.
     */
    fun resolveRenewalOutcome(result: LicenseResult, scenario: RenewalStatus): RenewalOutcome = when (result) {
        RefreshSucceeded -> RenewalOutcome.REFRESH_SUCCEEDED
        is RefreshFailure -> RenewalOutcome.REFRESH_FAILED
        // A skip says nothing about the licence, so the outcome falls back to the scenario the
        // user held.
        RefreshSkipped -> when (scenario) {
            RenewalStatus.UNLICENSED -> RenewalOutcome.NO_RENEWAL_WHILE_UNLICENSED
            // An expired licence that is still entitled to this build is reported like a licensed
            // one.
            RenewalStatus.LICENSED, RenewalStatus.EXPIRED_ENTITLED_TO_THIS_BUILD ->
                RenewalOutcome.NO_RENEWAL_WHILE_LICENSED
        }
    }
}
