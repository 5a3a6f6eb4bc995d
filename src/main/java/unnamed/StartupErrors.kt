package unnamed

import java.util.HashSet

/**
 * Turns a failure during startup into the text shown to the user.
 *
 * Two shapes are reported plainly: an [EnvironmentVariableException], whose message says what to
 * correct, and a JavaFX toolkit that finds no display to draw on. Everything else keeps the
 * bug-report address and the stack trace.
 */
internal fun buildStartupMessage(
    applicationName: String,
    throwable: Throwable,
    localRuntimeDirectory: String = System.getProperty("java.home"),
): String = when {
    // Checked before the display test, so an environment-variable failure always gets its
    // correcting message, whatever frames its stack trace holds.
    throwable is EnvironmentVariableException ->
        "$applicationName cannot start.\n\n${throwable.message}\n\nCorrect the environment variable, or unset it, and start $applicationName again."

    throwable.isNoDisplayFailure() ->
        "$applicationName cannot start: the JavaFX toolkit found no display to draw on.\n\n" +
            "$applicationName needs a graphical desktop session, and so do the -x scripts, which render documentation through JavaFX. Started over SSH or under a service account, there is none.\n\n" +
            "Where the machine does have a desktop, the graphics libraries are missing from the runtime in [$localRuntimeDirectory]. Install $applicationName again, and where the machine runs antivirus, check whether it took files out of that folder."

    else ->
        "$applicationName could not start.\nPlease report this issue to support@vendor.example.\n" +
            "${throwable.stackTraceToString()}\n"
}

/**
 * Whether the failure is the graphics runtime finding no usable windowing system, recognised by
 * frames of the JavaFX Glass windowing layer or of the Quantum toolkit's startup on the cause chain.
 */
private fun Throwable.isNoDisplayFailure(): Boolean {
    // Holds the throwables already visited, so a cause chain that loops back on itself ends the
    // walk instead of running forever.
    val seen = HashSet<Throwable>()
    var current: Throwable? = this
    while (current != null && seen.add(current)) {
        // Every frame of every throwable on the chain is checked, since the Glass or Quantum frame
        // may sit below the top.
        current.stackTrace.forEach { frame ->
            if (frame.className.startsWith("com.sun.glass.ui.")
                || (frame.className == "com.sun.javafx.tk.quantum.QuantumToolkit" && frame.methodName == "startup")
            ) return true
        }
        current = current.cause
    }
    // No matching frame anywhere on the chain, so the failure falls through to the general
    // message.
    return false
}
