package unnamed

import io.ktor.client.HttpClient

/** Hands out the shared ktor client, set up with the program's proxy and trust settings. */
interface HttpClientFactory {
    fun httpClient(): HttpClient
}
