package unnamed

/**
 * A puppet was asked for, and what was given cannot do the job. The message names the
 * variable and says what is wrong with it.
 */
data class InvalidSettings(val message: String) : PuppetConfigResult {
	/**
	 * The message stands alone; it already names the variable at fault.
	 */
	override fun toString(): String = "Invalid(message=$message)"
}
