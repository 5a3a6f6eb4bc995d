/*
 * Throttles licence refreshes and hands each one to the refresher for the current licence type,
 * then logs the result. lastRefreshMillis is shared across threads, and compareAndSet lets one
 * caller per interval claim it.
 */
package unnamed

import java.util.concurrent.atomic.AtomicLong

class LicenseRefresher(
    private val clock: Clock,
    private val minIntervalMillis: Long,
    private val licenseTypeProvider: LicenseTypeProvider,
    private val licenseKeyRefresher: LicenseKeyRefresher,
    private val accountRefresher: AccountRefresher,
    private val onPremiseRefresher: OnPremiseRefresher,
) {
    private val lastRefreshMillis = AtomicLong(0L)

    fun refresh(force: Boolean = false): LicenseResult {
        val now = clock.now()
        if (force) {
            // force skips the interval check but still stamps the time, which delays the next
            // unforced refresh.
            lastRefreshMillis.set(now)
        } else {
            val previous = lastRefreshMillis.get()
            // With minIntervalMillis 60000 and a last refresh at 100000, a call at 130000 is
            // skipped. If two threads both pass the check, only the compareAndSet winner proceeds.
            if (now - previous < minIntervalMillis || !lastRefreshMillis.compareAndSet(previous, now)) {
                return RefreshSkipped
            }
        }

        // The interval is claimed before the type is read, so NONE still uses it up.
        val result = when (licenseTypeProvider.currentType()) {
            LicenseType.NONE -> RefreshSkipped
            LicenseType.LICENSE_KEY -> licenseKeyRefresher.refresh()
            LicenseType.ACCOUNT -> accountRefresher.refresh()
            LicenseType.ON_PREMISE_FLS -> onPremiseRefresher.refresh()
        }

        logRefreshResult(result)
        return result
    }

    private fun logRefreshResult(result: LicenseResult) {
        when (result) {
            RefreshSucceeded -> logger.info { "the license was refreshed from the server" }
            RefreshSkipped -> Unit
            is RefreshFailure -> logger.error(result.cause) { "failed to refresh the license" }
        }
    }

    companion object {
        private val logger = lazyLogger()
    }
}
