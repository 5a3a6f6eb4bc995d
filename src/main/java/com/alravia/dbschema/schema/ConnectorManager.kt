package com.alravia.dbschema.schema

import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import unnamed.AppPaths
import unnamed.Environment

/**
 * The saved connections, kept in `connectors.properties` under the settings folder: one group of
 * keys `<n>.<field>` per connection, in list order, with `<n>.mapping.<remote schema>` for its
 * schema mapping. Read on first use; [save] writes them back.
 */
object ConnectorManager {
    private var loaded: MutableList<Connector>? = null

    @JvmStatic
    fun file(): Path = AppPaths.settingsFolder().resolve("connectors.properties")

    /** Every saved connection. */
    @JvmStatic
    @Synchronized
    fun all(): MutableList<Connector> = loaded ?: load().also { loaded = it }

    /** The saved connections of the DBMS that are shown in menus. */
    @JvmStatic
    fun getConnectors(dbmsId: String): MutableList<Connector> =
        all().filter { it.dbId.equals(dbmsId, ignoreCase = true) && it.isVisibleInMenu }.toMutableList()

    /** Adds the connection (or keeps it where it is) and saves the list. */
    @JvmStatic
    fun add(connector: Connector) {
        if (all().none { it === connector }) all().add(connector)
        save()
    }

    @JvmStatic
    fun remove(connector: Connector) {
        connector.disconnect()
        all().removeIf { it === connector }
        save()
    }

    /** A name not used by another saved connection: [base], else "base (2)", "base (3)"... */
    @JvmStatic
    fun uniqueName(base: String): String {
        var name = base
        var n = 2
        while (all().any { it.name == name }) name = "$base (${n++})"
        return name
    }

    @JvmStatic
    @Synchronized
    fun save() {
        val properties = Properties()
        all().forEachIndexed { i, c ->
            fun put(key: String, value: Any?) { if (value != null) properties.setProperty("$i.$key", value.toString()) }
            put("name", c.name); put("dbId", c.dbId); put("host", c.host); put("port", c.port); put("database", c.database)
            put("user", c.user); put("password", c.password); put("url", c.customUrl); put("visibleInMenu", c.isVisibleInMenu)
            put("environment", c.environment.name); put("ssh", c.isSshEnable); put("readOnly", c.isReadOnly)
            c.mapping.localNames.forEach { (remote, local) -> put("mapping.$remote", local) }
        }
        Files.createDirectories(file().parent)
        Files.newBufferedWriter(file()).use { properties.store(it, "saved connections") }
    }

    /** Reads the file again, dropping the connections held in memory. */
    @JvmStatic
    @Synchronized
    fun reload() {
        loaded = load()
    }

    private fun load(): MutableList<Connector> {
        val properties = Properties()
        if (Files.isRegularFile(file())) Files.newBufferedReader(file()).use { properties.load(it) }
        val indexes = properties.stringPropertyNames().mapNotNull { it.substringBefore('.').toIntOrNull() }.toSortedSet()
        return indexes.map { i ->
            fun get(key: String): String? = properties.getProperty("$i.$key")
            Connector(get("name") ?: "", get("dbId")).apply {
                host = get("host")
                port = get("port")
                database = get("database")
                user = get("user")
                password = get("password")
                customUrl = get("url")
                isVisibleInMenu = get("visibleInMenu")?.toBoolean() ?: true
                setEnvironment(Environment.entries.firstOrNull { it.name == get("environment") } ?: Environment.Normal)
                isSshEnable = get("ssh").toBoolean()
                setReadOnly(get("readOnly").toBoolean())
                properties.stringPropertyNames().filter { it.startsWith("$i.mapping.") }.forEach { mapping.map(it.removePrefix("$i.mapping."), properties.getProperty(it)) }
            }
        }.toMutableList()
    }
}
