/*
 * Raised when a requested wait is above the ceiling; the message states that nothing ran and names
 * the largest allowed wait.
 */
package unnamed

import java.time.Duration

class ToolWaitLimitException(private val toolName: String, private val requested: Duration, private val ceiling: Duration) : RuntimeException(
    "tool \"$toolName\" asked to wait $requested, above the ceiling of $ceiling; the call is refused and nothing ran — ask for $ceiling or less"
)
