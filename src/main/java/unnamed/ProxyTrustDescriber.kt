/*
 * Turns the proxy and trust configuration into lines of display text. When both are asked for, the
 * proxy lines come first and the trust lines follow. Each public describer returns a list of lines
 * built from small private helpers that label stores, environment variables and credentials, so
 * changing a wording means changing the one helper that owns it. Names and addresses are wrapped
 * in square brackets by a single helper, and the proxy password is never written out.
 */
package unnamed

/**
 * Turns the proxy and trust configuration into short descriptions.
 */
internal object ProxyTrustDescriber {
    fun describeProxyAndTrust(proxy: ProxyConfig, trust: TrustConfig): List<String> =
        describeProxyConfig(proxy) + describeTrustConfig(trust)

    fun describeProxyConfig(proxy: ProxyConfig): List<String> {
        val lines = describeProxySettings(proxy.settings).toMutableList()
        // The source line follows the settings lines; NoProxySource adds nothing.
        when (val source = proxy.source) {
            is EnvProxySource -> lines.add("Proxy source: ${describeEnvVars(source.envVars)}")
            NoProxySource -> Unit
        }
        // Added last, and only when the configuration names an environment variable that the
        // settings override.
        proxy.ignoredEnvVar?.let { variable ->
            lines.add("Proxy: the environment variable ${bracketed(variable)} is ignored, because a proxy is configured in the settings")
        }
        return lines
    }

    fun describeTrustConfig(trust: TrustConfig): List<String> {
        // Exactly one branch picks the trust lines: an AllTarget target gives the single
        // accept-all line; otherwise the per-entry form is used when entries exist, and the plain
        // anchor list when they are empty.
        val lines = if (trust.target is AllTarget) {
            describeTrustSettings(trust.target)
        } else if (trust.entries.isEmpty()) {
            describeTrustAnchors(trust.anchors)
        } else {
            describeTrustEntries(trust.entries)
        }
        return if (trust.envVars.isEmpty()) {
            lines
        } else {
            lines + "TLS trust: the authorities named by ${describeEnvVars(trust.envVars)} add nothing here, every certificate being trusted already"
        }
    }

    /**
     * HTTP and SOCKS settings each give three lines in a fixed order: the address as [host:port],
     * then authentication, then the no-proxy list. The other kinds give one line.
     */
    fun describeProxySettings(settings: ProxySetting): List<String> = when (settings) {
        is NoProxy -> listOf("Proxy: none, connecting directly")
        is AutoDetectProxy -> listOf("Proxy: detected from the operating system and the JVM settings")

        is PacProxy -> listOf(
            "Proxy: resolved for each request by the PAC script at ${bracketed(settings.url)}",
        )

        is HttpProxy -> listOf(
            "Proxy: HTTP, ${bracketed("${settings.host}:${settings.port}")}",
            describeProxyAuth(settings.auth),
            describeNoProxyList(settings.noProxy),
        )

        is SocksProxy -> listOf(
            "Proxy: SOCKS5, ${bracketed("${settings.host}:${settings.port}")}, host names resolved by the proxy",
            describeProxyAuth(settings.auth),
            describeNoProxyList(settings.noProxy),
        )
    }

    fun describeTrustSettings(settings: TrustTarget): List<String> = when (settings) {
        is AllTarget -> listOf("TLS trust: every server certificate is accepted — server authentication is disabled")
        is CustomTrustConfig -> if (settings.targets.isEmpty()) {
            // An empty custom list is reported as trusting nothing instead of producing an empty
            // anchor line.
            listOf("TLS trust: nothing — every TLS connection will fail")
        } else {
            describeTrustAnchors(settings.targets)
        }
    }

    private fun describeTrustAnchors(stores: List<TrustStoreTarget>): List<String> = buildList {
        // Labels are joined with ", " and certificate lines follow for every store. For example,
        // the JVM store plus two own certificates gives "TLS trust: the JVM trust store, 2
        // certificate(s) of your own" followed by two "  - " subject lines.
        add("TLS trust: ${stores.joinToString { storeLabel(it) }}")
        stores.forEach { addAll(describeStoreCertificates(it)) }
    }

    private fun describeTrustEntries(entries: List<TrustEntry>): List<String> = buildList {
        add("TLS trust: ${entries.joinToString { entryLabel(it) }}")
        entries.forEach { entry -> addAll(describeStoreCertificates(entry.store)) }
    }

    private fun entryLabel(entry: TrustEntry): String {
        // Entries read from environment variables get a " from ..." suffix naming them; other
        // entries show only the store name.
        val source = when (val source = entry.source) {
            NoProxySource -> ""
            is EnvProxySource -> " from ${describeEnvVars(source.envVars)}"
        }
        return "${describeStoreName(entry.store)}$source"
    }

    private fun describeEnvVars(envVars: List<String>): String {
        // Plural wording is used only above one name: ["A", "B"] gives "the environment variables
        // [A], [B]", while a single name gets the singular form.
        val label = if (envVars.size > 1) "the environment variables" else "the environment variable"
        return "$label ${envVars.joinToString { bracketed(it) }}"
    }

    /**
     * Only imported certificates are listed, one indented line per certificate showing its subject
     * X.500 name; the JVM and OS stores list nothing.
     */
    private fun describeStoreCertificates(store: TrustStoreTarget): List<String> = when (store) {
        is CustomCertificates -> store.certificates.map { "  - ${it.subjectX500Principal.name}" }
        else -> emptyList()
    }

    private fun storeLabel(store: TrustStoreTarget): String = describeStoreName(store)

    private fun describeStoreName(store: TrustStoreTarget): String = when (store) {
        is JvmTarget -> "the JVM trust store"
        is OsTarget -> "the operating system trust store"
        is CustomCertificates -> "${store.certificates.size} certificate(s) of your own"
    }

    /**
     * The password is shown as a fixed mask, so its length is not revealed either.
     */
    private fun describeProxyAuth(auth: ProxyAuth): String = when (auth) {
        is NoAuth -> "Proxy authentication: none configured"
        is BasicAuth -> "Proxy authentication: user ${bracketed(auth.user)}, password [********]"
    }

    private fun describeNoProxyList(noProxy: List<NoProxyHost>): String =
        if (noProxy.isEmpty()) {
            "No proxy for: nothing — every host goes through the proxy"
        } else {
            "No proxy for: ${noProxy.joinToString { it.hostName }}"
        }

    private fun bracketed(text: String): String = "[$text]"
}
