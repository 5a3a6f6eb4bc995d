/* STAND-IN web site (see WebsiteStandIn.kt): the driver routes. */
package stubs.website

import io.ktor.server.routing.Route

fun Route.driverRoutes() {
}
