/*
 * Converts each entitlement status kind into its matching renewal status.
 */
package unnamed

/** Maps an [EntitlementStatus] to a [RenewalStatus]. */
object RenewalStatusMapper {

    fun toRenewalStatus(e: EntitlementStatus): RenewalStatus = when (e) {
        is ExpiryReminder -> RenewalStatus.LICENSED
        is ExpiredEntitled -> RenewalStatus.EXPIRED_ENTITLED_TO_THIS_BUILD
        is ExpiredNotEntitled -> RenewalStatus.UNLICENSED
    }
}
