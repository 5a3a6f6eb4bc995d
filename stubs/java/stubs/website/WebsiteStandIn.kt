/*
 * STAND-IN for the product's web site (downloads, licence API, samples, session logs), which
 * can't be had here. It listens on 127.0.0.1 (port 8080 by default, the program's development
 * base) and serves what the program asks of the site; each area's routes are in their own file.
 */
package stubs.website

import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing

object WebsiteStandIn {
    fun start(port: Int = 8080, wait: Boolean = false): EmbeddedServer<*, *> =
        embeddedServer(CIO, port = port, host = "127.0.0.1") {
            routing {
                driverRoutes()
                licenceRoutes()
                siteRoutes()
                modelClientRoutes()
            }
        }.start(wait)

    @JvmStatic
    fun main(args: Array<String>) {
        start(args.firstOrNull()?.toInt() ?: 8080, wait = true)
    }
}
