package unnamed

/**
 * How a connection is marked (the badge and colour it gets). The companion tells whether the
 * program itself runs as a development build: the setting `development`, or the system property
 * `backend.development`.
 */
enum class Environment {
    Normal, Development, Test, Production;

    companion object {
        fun isDevelopment(): Boolean =
            System.getProperty("backend.development")?.toBoolean() ?: AppSettings.getBoolean("development", false)
    }
}
