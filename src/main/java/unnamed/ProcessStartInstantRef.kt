/*
 * Presents ProcessStartReader.processStartInstant as a (Long) -> Instant? function, passing the
 * fallback epoch-millisecond value straight through and returning its nullable result.
 */
package unnamed

import java.time.Instant

internal class ProcessStartInstantRef(
    private val receiver: ProcessStartReader,
) : (Long) -> Instant? {
    fun processStartInstant(fallbackEpochMillis: Long): Instant? = receiver.processStartInstant(fallbackEpochMillis)

    override fun invoke(fallbackEpochMillis: Long): Instant? = processStartInstant(fallbackEpochMillis)
}
