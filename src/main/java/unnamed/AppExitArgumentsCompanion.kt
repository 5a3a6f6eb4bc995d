/*
 * Returns the shared AppExitArgumentsSerializer object whenever a serializer for AppExitArguments
 * is asked for.
 */
package unnamed

import com.alravia.dbschema.ai.mcp.puppet.tool.AppExitArguments
import kotlinx.serialization.KSerializer

class AppExitArgumentsCompanion private constructor() {
	fun serializer(): KSerializer<AppExitArguments> = AppExitArgumentsSerializer
}
