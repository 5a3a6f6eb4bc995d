/*
 * Wraps a ConfigurationModel as a Property-consuming function, and each invocation calls the
 * model's markRestartRequired with that property.
 */
package unnamed

private class RestartRequiredRefCopy(
    private val receiver: ConfigurationModel,
) : (Property) -> Unit {

    fun markRestartRequired(property: Property) {
        receiver.markRestartRequired(property)
    }

    override fun invoke(property: Property) { markRestartRequired(property) }
}
