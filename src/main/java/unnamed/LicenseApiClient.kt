package unnamed

import com.alravia.dbschema.sys.licensing.api_clients.dbs_account.app_auth.poll.GetApiKeyResponse
import com.alravia.dbschema.sys.licensing.api_clients.dbs_account.app_auth.request.AppAuthResponse

/**
 * Issues the app authentication calls: requesting authorization and polling
 * for the resulting API key.
 */
class LicenseApiClient(private val apiClient: HttpClientFactory) {
    /**
     * The cast throws ClassCastException if the call returns a different response type.
     */
    fun appAuth(key: String): AppAuthResponse =
        ApiCalls.execute(apiClient, AppAuthRequest(key)) as AppAuthResponse

    /**
     * Each call polls once. Repeated polling is up to the caller.
     */
    fun pollApiKey(pollId: Long, appKey: String): GetApiKeyResponse =
        ApiCalls.execute(apiClient, PollApiKeyRequest(pollId, appKey)) as GetApiKeyResponse
}
