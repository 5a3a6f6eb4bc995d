/*
 * Carries the outcome of a body write, the number of bytes written and the declared total, if any.
 */
package unnamed

internal data class BodyWritten(
    val outcome: DownloadResult,
    val bytesWritten: Long,
    val declaredTotalBytes: Long?
)
