package unnamed

/** The value was unusable, and the message says how, in terms the operator typed. */
data class BindRejected(val message: String) : BindTarget {
	/**
	 * Loader messages already quote the raw value, so print them unchanged.
	 */
	override fun toString(): String = "Rejected(message=$message)"
}
