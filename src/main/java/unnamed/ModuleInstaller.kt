package unnamed

import io.ktor.server.application.Application

/** Installs the server's configuration into the application as its module. */
private class ModuleInstaller(private val server: McpPuppetServer) {
	/**
	 * The given server decides everything installed; this class holds nothing else.
	 */
	suspend fun invoke(application: Application) {
		McpPuppetServer.configureApplication(server, application)
	}
}
