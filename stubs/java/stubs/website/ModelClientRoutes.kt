/*
 * STAND-IN part of the web site: the program's own AI service (ModelClient) under /ai, answered by the AI stand-in's
 * OpenAI-style routes (stubs/java/stubs/ai) with its default key.
 */
package stubs.website

import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import stubs.ai.AiStandIn
import stubs.ai.responsesRoutes

fun Route.modelClientRoutes() {
    route("/ai") { responsesRoutes(AiStandIn.DEFAULT_KEY) }
}
