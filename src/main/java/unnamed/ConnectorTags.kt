/*
 * Turns a connector's environment, SSH flag and setup state into badges in that order; Normal adds
 * none, so with both flags false the list is empty.
 */
package unnamed

object ConnectorTags {
    fun buildTags(env: Environment, ssh: Boolean, setupNeeded: Boolean): List<ConnectorBadge> {
        val tags = mutableListOf<ConnectorBadge>()
        when (env) {
            Environment.Production -> tags.add(ConnectorBadge.PRODUCTION)
            Environment.Test -> tags.add(ConnectorBadge.TEST)
            Environment.Development -> tags.add(ConnectorBadge.DEVELOPMENT)
            Environment.Normal -> {}
        }
        if (ssh) tags.add(ConnectorBadge.SSH)
        if (setupNeeded) tags.add(ConnectorBadge.SETUP_NEEDED)
        return tags
    }
}
