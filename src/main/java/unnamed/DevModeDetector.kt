package unnamed

/**
 * Detects whether the running application is a local development build rather than a released one.
 *
 * A development build is recognized by dev-mode-readme.md being present on the classpath.
 *
 * The result is computed once and then stored.
 */
object DevModeDetector {
    /**
     * Resolved once, through the context class loader of the thread that first touches this
     * object.
     */
    private const val DEV_MODE_MARKER_RESOURCE = "dev-mode-readme.md"

    /**
     * Whether the application is running as a local development build.
     */
    val isDevMode: Boolean = Thread.currentThread()
        .contextClassLoader
        .getResource(DEV_MODE_MARKER_RESOURCE) != null
}
