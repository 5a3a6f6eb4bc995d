package unnamed

/**
 * A statement cut out of a script, with the offset in the script where it starts.
 */
internal data class SplitStatement(
        val text: String,
        val start: Int
)
