package unnamed

/**
 * Builds the message shown when the puppet server cannot bind its listening socket.
 */
internal object BindErrorReporter {

    fun bindErrorMessage(settings: PuppetSettings, e: Throwable): String {
        val details = rootCauseSummary(e)
        val port = settings.bindPort
        if (port != null) {
            val host = LoopbackHostUtil.bracketIpv6(settings.bindHost ?: "127.0.0.1")
            return "DBSCHEMA_AI_PUPPET_BIND asked for $host:$port, and the puppet server cannot listen there: $details"
        }
        return "the puppet server cannot listen on 127.0.0.1 with a port assigned by the operating system: $details"
    }

    // Follows the cause chain up to a fixed depth, stopping at a missing or self-referencing cause,
    // and names the deepest cause reached together with its message.
    private fun rootCauseSummary(e: Throwable): String {
        var cause: Throwable = e
        repeat(maxCauseChainDepth) {
            // return@repeat ends only this iteration, but later iterations see the same cause and
            // stop again, so the walk stays put.
            val next = cause.cause ?: return@repeat
            // A cause that points to itself would otherwise be followed on every iteration.
            if (next === cause) return@repeat
            cause = next
        }
        val name = cause::class.java.name
        val message = cause.message
        return if (message == null) name else "$name: $message"
    }

    // Upper bound on how many causes are followed.
    private const val maxCauseChainDepth = 10
}
