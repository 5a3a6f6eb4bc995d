package unnamed

/**
 * A tip with its title and text, an optional position and an optional link.
 */
data class TipItem(
        val title : String,
        val text : String,
        val position : PinPosition?,
        val link : String?
)
