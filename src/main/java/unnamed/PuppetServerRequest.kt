package unnamed

import java.nio.file.Path

data class PuppetServerRequest(
    val host: String,
    val port: Int,
    val bearerToken: String,
    val discoveryFile: Path,
    val onListening: (warning: String?) -> Unit,
) {
    /**
     * Keeps the token and the listening callback out of string output.
     */
    override fun toString(): String =
        "PuppetServerRequest(host=$host, port=$port, token=<redacted>, discoveryFile=$discoveryFile)"
}
