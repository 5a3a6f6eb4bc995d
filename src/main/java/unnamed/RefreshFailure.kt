package unnamed

/** A refresh was attempted and failed with [cause]. */
data class RefreshFailure(val cause: Exception) : LicenseResult {
    /**
     * This overrides the data-class toString so the output reads Failed(cause=...) with the
     * cause's own text.
     */
    override fun toString(): String = "Failed(cause=$cause)"
}
