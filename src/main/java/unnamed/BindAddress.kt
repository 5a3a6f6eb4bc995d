package unnamed

/** Where the operator asked to listen, reduced to what Ktor's connector configuration takes. */
data class BindAddress(val host: String, val port: Int) : BindTarget {
	/**
	 * Hosts from the loader arrive with brackets already stripped, e.g. ::1.
	 */
	override fun toString(): String = "Address(host=$host, port=$port)"
}
