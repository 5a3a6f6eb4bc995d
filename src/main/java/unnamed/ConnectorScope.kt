package unnamed

import com.alravia.dbschema.schema.Connector

/** Which DBMS tiles a [DbmsTilePanel] starts with: all of them, or the curated few plus "All Databases". */
enum class ConnectorScope { ALL, CURATED }

/** The DBMS and the saved connection picked in a [ConnectorPickerDialog]. */
data class PickResult(val name: String?, val connector: Connector?)

/** The badges of a saved connection. */
enum class ConnectorBadge {
    PRODUCTION, TEST, DEVELOPMENT, SSH, SETUP_NEEDED;

    fun labelKey(): String = "badge.${name.lowercase()}.text"

    fun cssClass(): String = "badge-" + name.lowercase().replace('_', '-')

    companion object {
        fun badgesFor(env: Environment, ssh: Boolean, setupNeeded: Boolean): List<ConnectorBadge> = ConnectorTags.buildTags(env, ssh, setupNeeded)
    }
}

/** The DBMS ids a [DbmsTilePanel] shows. */
object DbmsNameFilter {
    private val curated = listOf("LogicalDesign", "PostgreSQL", "MySql", "MariaDb")

    /**
     * Design mode keeps "LogicalDesign", connecting drops it. A query keeps
     * the ids containing it, ignoring case; without one, only the curated ids unless [showAll].
     */
    fun filterDatabaseNames(ids: MutableList<String>, query: String?, showAll: Boolean, designMode: Boolean): MutableList<String> =
        ids.filter { designMode || it != "LogicalDesign" }
            .filter { if (!query.isNullOrBlank()) it.contains(query.trim(), ignoreCase = true) else showAll || it in curated }
            .toMutableList()
}
