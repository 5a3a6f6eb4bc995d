package unnamed

/**
 * Something the user is asked to try: a label, an optional hint and the action to run.
 */
data class TipTry(
        val label : String,
        val hint : String?,
        val action : String
)
