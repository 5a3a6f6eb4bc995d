/*
 * Adapts a ConfigurationModel into a function from FolderProperty to ConfigurationNotice by
 * forwarding each call to its environmentNotice method.
 */
package unnamed

private class EnvironmentNoticeRef(
    private val receiver: ConfigurationModel,
) : (FolderProperty) -> ConfigurationNotice {

    fun environmentNotice(config: FolderProperty): ConfigurationNotice {
        return receiver.environmentNotice(config)
    }

    override fun invoke(p1: FolderProperty): ConfigurationNotice { return environmentNotice(p1) }
}
