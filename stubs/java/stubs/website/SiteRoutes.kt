/* STAND-IN web site (see WebsiteStandIn.kt): the site routes. */
package stubs.website

import io.ktor.server.routing.Route

fun Route.siteRoutes() {
}
