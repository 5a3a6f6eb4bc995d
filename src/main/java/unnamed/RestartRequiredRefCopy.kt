package unnamed

/**
 * Same forwarding as RestartRequiredRef: every call reaches the held receiver's
 * markRestartRequired.
 */
private class RestartRequiredRefCopy(
    private val receiver: ConfigurationModel,
) : (Property) -> Unit {

    fun markRestartRequired3(property: Property) {
        receiver.markRestartRequired(property)
    }

    override fun invoke(p1: Property) { markRestartRequired3(p1) }
}
