/*
 * Runs the program's licence-server calls against a local WebsiteStandIn server and checks that
 * each refused call comes back as an error response or a LicenseServerException with status 403,
 * with the licence state left as it was. The companion starts the server once per class on a free
 * port and exposes an HttpClientFactory that sends every request there. Each test passes that
 * factory to the code under test. JavaFX is started before the tests so the activation task and
 * the dialog can run, and the server stops after them.
 */
package unnamed

import com.alravia.dbschema.sys.licensing.api_clients.activation.model.ErrorActivationResponse
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.http.URLProtocol
import javafx.application.Platform
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import stubs.website.WebsiteStandIn
import java.net.ServerSocket
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** The licence calls against the web-site stand-in, which refuses every one of them. */
class LicenceServerTest {
    companion object {
        /**
         * Port 0 asks the operating system for a free port; the socket is closed before the server
         * binds that number.
         */
        private val port = ServerSocket(0).use { it.localPort }
        private val server = WebsiteStandIn.start(port)

        /** Sends every request to the stand-in on this machine, whatever base the program names. */
        val standIn = object : HttpClientFactory {
            private val client = HttpClient(CIO) {
                install(createClientPlugin("toStandIn") {
                    // Rewriting protocol, host and port in onRequest sends any URL the program
                    // builds, https included, to the local server with its path and query
                    // unchanged.
                    onRequest { request, _ ->
                        request.url.protocol = URLProtocol.HTTP
                        request.url.host = "127.0.0.1"
                        request.url.port = port
                    }
                })
            }
            override fun httpClient() = client
        }

        @JvmStatic
        @BeforeAll
        fun startFx() {
            try {
                // startup throws IllegalStateException when the toolkit already runs, for example
                // after another test class started it, so that case is ignored.
                Platform.startup {}
            } catch (e: IllegalStateException) {
                // already started
            }
        }

        @JvmStatic
        @AfterAll
        fun stop() = server.stop(0, 0)
    }

    private val license = RegularLicenseKey("K-1", LocalDate.of(2027, 1, 1), false, false, AgreementType.SUBSCRIPTION,
        KeySource.WEBSITE, "a@b.example", PaymentGateway.CARD, "o", "s", LocalDateTime.of(2026, 1, 1, 0, 0), LicenseEdition.PRO, 1)

    @Test
    fun onlineActivationIsRefusedWithTheServersMessage() {
        val answer = CompletableFuture<Any>()
        // Both the success and the failure callback complete the same future, so the test receives
        // whichever one runs; the task runs on its own thread and the get below waits at most 20
        // seconds.
        val task = ActivationTask("ID=K-1\nSIGNATURE=00ff", license, "inst-1", "a@b.example",
            { answer.complete(it) }, { answer.complete(it) }, standIn)
        Thread(task).start()
        val response = answer.get(20, TimeUnit.SECONDS)
        assertInstanceOf(ErrorActivationResponse::class.java, response)
        assertTrue(response.toString().contains("did not accept"))
    }

    @Test
    fun accountLoginIsRefused() {
        val client = LicenseApiClient(standIn)
        // Each refused call must throw and carry the HTTP status, and no account key may be saved
        // afterwards.
        assertEquals(403, assertThrows<LicenseServerException> { client.appAuth("a@b.example") }.status)
        assertEquals(403, assertThrows<LicenseServerException> { client.pollApiKey(42, "123456") }.status)
        assertNull(AppSettings.load("accountApiKey"))
    }

    @Test
    fun refreshesFailAgainstTheStandInAndStoreNothing() {
        val before = AppContext.licenseState()
        val result = AccountRefresher(standIn).refresh()
        assertInstanceOf(RefreshFailure::class.java, result)
        assertEquals(403, ((result as RefreshFailure).cause as LicenseServerException).status)
        // A failed refresh while licensed must resolve to REFRESH_FAILED.
        assertEquals(RenewalOutcome.REFRESH_FAILED, RenewalOutcomeResolver.resolveRenewalOutcome(result, RenewalStatus.LICENSED))
        assertEquals(before, AppContext.licenseState())
    }

    @Test
    fun unregisteringIsRefusedAndKeepsTheState() {
        val before = AppContext.licenseState()
        assertEquals(403, assertThrows<LicenseServerException> { Deactivation.deactivate(standIn) }.status)
        assertEquals(before, AppContext.licenseState())
    }

    @Test
    fun offlineActivationAcceptsNoCode() {
        val dialog = FxTest.run {
            OfflineActivationDialog(javafx.scene.Scene(javafx.scene.layout.Pane()), "K-1", "inst-1", "a@b.example").also {
                it.dialogPane.content = it.createContentPane()
            }
        }
        (dialog.dialogPane.content.lookup("#codeField") as javafx.scene.control.TextArea).text = "00ff"
        // The typed code must be refused, so apply keeps the dialog open.
        assertEquals(DialogResult.DO_NOT_CLOSE, dialog.apply())
    }
}
