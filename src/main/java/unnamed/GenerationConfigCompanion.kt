/*
 * Returns the single shared GenerationConfigSerializer for GeminiRequest.GenerationConfig; the
 * marker-taking constructor ignores its argument and calls the private one.
 */
package unnamed

import com.alravia.common_ai.provider.impl.gemini.http.GeminiRequest
import kotlin.jvm.internal.DefaultConstructorMarker
import kotlinx.serialization.KSerializer

class GenerationConfigCompanion private constructor() {

    constructor(marker: DefaultConstructorMarker?) : this()

    fun serializer(): KSerializer<GeminiRequest.GenerationConfig> = GenerationConfigSerializer
}
