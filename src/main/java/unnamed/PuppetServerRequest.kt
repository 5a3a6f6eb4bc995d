package unnamed

import java.nio.file.Path
import java.time.Instant

data class PuppetServerRequest(
    val host: String,
    val port: Int,
    val token: String,
    val discoveryFile: Path,
    val startInstantSource: (Long) -> Instant,
) {
    /**
     * Keeps the token and the start-instant function out of string output.
     */
    override fun toString(): String =
        "PuppetServerRequest(host=$host, port=$port, token=<redacted>, discoveryFile=$discoveryFile)"
}
