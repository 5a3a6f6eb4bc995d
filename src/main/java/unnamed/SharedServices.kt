package unnamed

import kotlinx.serialization.json.Json
import org.apache.logging.log4j.LogManager

object SharedServices : AutoCloseable {


    private val log = LogWrapper(LogManager.getLogger(loggerNameOf(javaClass)))


    val json: Json = Json {
        prettyPrint = false
        isLenient = true
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
        classDiscriminator = "@type"
    }

    val configProvider = ConfigProvider(AppSettings::getProxyConfig, AppSettings::getSslConfig, EnvironmentVariables(System.getenv()))

    private val primaryClientCache = HttpClientCache(
        json = json,
        proxyConfig = configProvider::proxyConfig,
        trustConfig = configProvider::trustConfig
    )

    val primaryClients: HttpClientFactory = primaryClientCache

    val downloader: FileDownloader = FileDownloader(primaryClients)


    /**
     * Same setup as the primary clients, but with the config variants without the refused
     * environment and client id 1.
     */
    private val secondaryClientCache = HttpClientCache(
        json = json,
        proxyConfig = configProvider::proxyConfigWithoutRefusedEnvironment,
        trustConfig = configProvider::trustConfigWithoutRefusedEnvironment,
        clientId = 1L
    )


    val secondaryClients: HttpClientFactory = secondaryClientCache


    override fun close() {
        // Each client cache is closed on its own, so a failure closing the first still closes the second.
        closeQuietly(primaryClientCache)
        closeQuietly(secondaryClientCache)
    }


    private fun closeQuietly(closeable: AutoCloseable) {
        try {
            closeable.close()
        } catch (e: Exception) {
            log.error(e) { "could not close [${closeable::class.java.simpleName}]" }
        }
    }
}
