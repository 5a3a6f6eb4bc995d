package unnamed

import java.util.concurrent.ConcurrentHashMap

/**
 * Recognizes throwables caused by known JavaFX defects. A known defect is logged once per defect
 * kind and reported as handled.
 *
 * Matching requires the exact throwable type plus a top stack frame in the JavaFX class involved.
 */
class JavaFxDefectReporter {

    /**
     * A concurrent set, so each key still logs only once when report is called from several
     * threads.
     */
    private val reportedKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun report(e: Throwable): Boolean {
        val key = classifyDefect(e) ?: return false
        // add returns false for a key already seen, so only the first occurrence is logged, yet
        // later ones still return true.
        if (reportedKeys.add(key)) {
            logger.warn(e) { "known JavaFX defect [$key]; further occurrences in this session are dropped" }
        }
        return true
    }

    /** The defect key [e] matches, or null when [e] is not a recognized JavaFX defect. */
    private fun classifyDefect(e: Throwable): String? {
        // A throwable with an empty stack trace is never classified.
        val frame = e.stackTrace.firstOrNull() ?: return null
        return when {
            e is NullPointerException
                && frame.className == "javafx.scene.control.TextInputControl"
                && frame.methodName in undoActionNames -> "text-input-undo"

            // An exact class match, so RuntimeException subclasses with the same message do not
            // count as this defect.
            e.javaClass == RuntimeException::class.java
                && (e.message == "Wrong number of touch points reported"
                    || e.message == "Platform reported wrong touch point ID")
                && frame.className.startsWith("javafx.") -> "touch-points"

            e is ArrayIndexOutOfBoundsException
                && frame.className == "com.sun.glass.ui.mac.MacAccessible"
                && frame.methodName == "accessibilityArrayAttributeValues" -> "mac-accessibility"

            e is IndexOutOfBoundsException
                && frame.className == "com.sun.javafx.scene.control.ReadOnlyUnbackedObservableList"
                && frame.methodName == "subList"
                && e.stackTrace.any { it.className == "com.sun.javafx.scene.control.behavior.ListViewBehavior" } ->
                "list-view-anchor"

            else -> null
        }
    }

    companion object {
        private val logger = lazyLogger()

        /** TextInputControl methods whose NullPointerException is a known defect. */
        private val undoActionNames = setOf("undo", "redo", "updateUndoRedoState")
    }
}
