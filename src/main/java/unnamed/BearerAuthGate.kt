package unnamed

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.PipelineCall
import io.ktor.server.request.header
import io.ktor.server.response.header
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

/**
 * Stops every call whose Authorization header does not carry a valid bearer token, answering
 * 401 with a WWW-Authenticate challenge built by [McpPuppetServer.challenge].
 */
private class BearerAuthGate(
	private val server: McpPuppetServer
) {
	suspend fun invoke(context: PipelineContext<Unit, PipelineCall>, unit: Unit) {
		val call = context.context
		// An authorized call returns untouched, so the pipeline carries on to the handler.
		if (McpPuppetServer.isAuthorized(server, call.request.header(HttpHeaders.Authorization)))
			return
		call.response.header(HttpHeaders.WWWAuthenticate, McpPuppetServer.challenge(server.discoveryFile.toString()))
		call.respondText("the request carries no valid bearer token", status = HttpStatusCode.Unauthorized)
		// Finishing after the 401 keeps later interceptors and the handler from running.
		context.finish()
	}
}
