/*
 * STAND-IN web site (see WebsiteStandIn.kt): the licence routes. It stands in for the product's
 * licence, activation and account server, which can't be had here. Every call is refused with a
 * well-formed answer: no id, key, licence text, code or success is ever issued. The pages the
 * program opens in the browser (purchase, renewal, upgrade, account) say that nothing is sold here.
 */
package stubs.website

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

fun Route.licenceRoutes() {
    // account login: the e-mailed code request and the poll for the API key
    post("/auth/app/requests") { call.refuse("ACCOUNT_LOGIN_UNAVAILABLE", "account login is not available from this server") }
    get("/auth/app/{id}/api-key") { call.refuse("INVALID_CODE", "the validation code was not accepted") }

    // activation: the answer reads as an activation error, so the program shows it and stores nothing
    post("/licensing/activation/activate") {
        val body = buildJsonObject {
            put("type", "error")
            put("error", buildJsonObject {
                put("code", "ACTIVATION_REFUSED")
                put("message", "This license key can't be activated: the activation server did not accept it.")
            })
        }
        call.respondText(body.toString(), ContentType.Application.Json, HttpStatusCode.Forbidden)
    }
    post("/licensing/activation/deactivate") { call.refuse("NOT_ACTIVATED", "no activation is known for this installation") }
    get("/licensing/activation/offline-code") {
        call.page("Offline activation", "No offline activation code is issued for this license key.", HttpStatusCode.Forbidden)
    }

    // renewal, account licence download and floating licence loans
    get("/licensing/renewal/renewed-license") { call.refuse("UNKNOWN_LICENSE", "no renewed license is known for this key") }
    get("/licensing/dbs-account/get-license") { call.refuse("NOT_REGISTERED", "this installation holds no license in an account") }
    get("/licensing/dbs-account/is-fls-loan-valid") { call.refuse("UNKNOWN_LOAN", "no floating license loan is known") }
    get("/licensing/dbs-account/release-fls-loan") { call.refuse("UNKNOWN_LOAN", "no floating license loan is known") }

    // pages opened in the browser
    for (path in listOf("/purchase.html", "/licensing/renewal/redirect", "/licensing/upgrade-pro-to-architect", "/account")) {
        get(path) { call.page("Not available", "Licenses are not sold, renewed or upgraded here.", HttpStatusCode.OK) }
    }
}

private suspend fun ApplicationCall.refuse(code: String, message: String) {
    val body = buildJsonObject {
        put("code", code)
        put("message", message)
    }
    respondText(body.toString(), ContentType.Application.Json, HttpStatusCode.Forbidden)
}

private suspend fun ApplicationCall.page(title: String, text: String, status: HttpStatusCode) {
    respondText("<!DOCTYPE html><html><head><title>$title</title></head><body><h1>$title</h1><p>$text</p></body></html>",
        ContentType.Text.Html, status)
}
