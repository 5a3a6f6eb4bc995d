/* STAND-IN web site (see WebsiteStandIn.kt): the licence routes. */
package stubs.website

import io.ktor.server.routing.Route

fun Route.licenceRoutes() {
}
