package unnamed

import com.alravia.dbschema.sys.licensing.states.LicensedFloatingState
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.runBlocking

/** Asks the renewal service for a renewed key of the registered licence key. */
class LicenseKeyRefresher(private val http: HttpClientFactory) {
    fun refresh(): LicenseResult {
        val key = findLicenseKey(AppContext.licenseState()) ?: return RefreshSkipped
        return try {
            val license = AppContext.licenseCodec.findLicense(key)
            val renewed = runBlocking { RemoteTextFetcher(license, key).fetchText(http.httpClient()) } ?: return RefreshSkipped
            attach(renewed)
        } catch (e: Exception) {
            RefreshFailure(e)
        }
    }
}

/** Fetches the licence key of the product account this installation is registered with. */
class AccountRefresher(private val http: HttpClientFactory) {
    fun refresh(): LicenseResult = try {
        val text = runBlocking {
            val response = http.httpClient().get(LicenseUrls.getLicenseUrl(Settings.installationId.current())) {
                RequestDefaults.applyDefaults(this)
            }
            if (response.status == HttpStatusCode.OK) response.bodyAsText().trim() else ErrorResponses.throwFor(response)
        }
        attach(text)
    } catch (e: Exception) {
        RefreshFailure(e)
    }
}

/** Checks that the lease of a floating licence is still valid. */
class OnPremiseRefresher(private val http: HttpClientFactory) {
    fun refresh(): LicenseResult {
        val state = AppContext.licenseState() as? LicensedFloatingState ?: return RefreshSkipped
        return try {
            runBlocking {
                val response = http.httpClient().get(LicensingUrls.getFlsLoanValidUrl(state.leaseId)) {
                    RequestDefaults.applyDefaults(this)
                }
                if (response.status != HttpStatusCode.OK) ErrorResponses.throwFor(response)
            }
            RefreshSucceeded
        } catch (e: Exception) {
            RefreshFailure(e)
        }
    }
}

/** A key text from the server is attached like a registered key: it must verify. */
private fun attach(keyText: String): LicenseResult =
    if (AppContext.licenseSession.attachKey(keyText)) RefreshSucceeded
    else RefreshFailure(IllegalArgumentException("the license key from the server was refused"))

/** The licence services the licence UI reaches. */
object AppServices {
    fun clock(): Clock = AppClock.current()

    fun licenses(): LicenseRepository = AppContext.licenseCodec

    /** Licence dates judged now. */
    fun licenseDates(): LicenseExpiryChecker = LicenseExpiryChecker(clock(), DayCalc.toLocalDateTime(clock().now()))

    /** Refreshes at most once an hour unless forced. */
    private val refresher by lazy {
        LicenseRefresher(clock(), 3_600_000L, LicenseRegistration, LicenseKeyRefresher(LicenseHttp), AccountRefresher(LicenseHttp), OnPremiseRefresher(LicenseHttp))
    }

    fun licenseService(): LicenseRefresher = refresher
}
