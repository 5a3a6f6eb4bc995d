/*
 * Raised for a tool that exceeds its timeout; the message warns that the work may still take
 * effect.
 */
package unnamed

import java.time.Duration

class ToolTimeoutException(private val toolName: String, private val timeout: Duration) : RuntimeException(
    "tool \"$toolName\" did not complete within $timeout; the work was not cancelled and its effect may still land — inspect the instance's state instead of retrying"
)
