/*
 * Adapts a ConfigurationModel into a function taking a Property that forwards each call to the
 * model's markRestartRequired.
 */
package unnamed

private class RestartRequiredRef(
    private val receiver: ConfigurationModel,
) : (Property) -> Unit {

    fun markRestartRequired(property: Property) {
        receiver.markRestartRequired(property)
    }

    override fun invoke(property: Property) { markRestartRequired(property) }
}
