package unnamed

import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.engine.EmbeddedServer

/** Reads the connectors the engine actually bound, rather than the configured ones. */
private class ConnectorsResolver(private val server: EmbeddedServer<CIOApplicationEngine, CIOApplicationEngine.Configuration>) {
	/**
	 * With port 0 configured, this is where the chosen port shows up.
	 */
	suspend fun resolve() = server.engine.resolvedConnectors()
}
