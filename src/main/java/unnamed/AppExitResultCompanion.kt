/*
 * Returns the shared AppExitResultSerializer whenever a serializer for AppExitResult is asked for.
 */
package unnamed

import com.alravia.dbschema.ai.mcp.puppet.tool.AppExitResult
import kotlinx.serialization.KSerializer

class AppExitResultCompanion private constructor() {
	fun serializer(): KSerializer<AppExitResult> = AppExitResultSerializer
}
