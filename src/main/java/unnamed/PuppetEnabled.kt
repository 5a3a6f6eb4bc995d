package unnamed

/** The puppet was asked for, using what follows. */
data class PuppetEnabled(val settings: PuppetSettings) : PuppetConfigResult {
	/**
	 * Prints the settings whole, including the ffmpeg path and bind values.
	 */
	override fun toString(): String = "On(settings=$settings)"
}
