/*
 * Returns the single shared PartSerializer for GeminiRequest.Content.Part; the marker-taking
 * constructor ignores its argument and calls the private one.
 */
package unnamed

import com.alravia.common_ai.provider.impl.gemini.http.GeminiRequest
import kotlin.jvm.internal.DefaultConstructorMarker
import kotlinx.serialization.KSerializer

class PartCompanion private constructor() {

    constructor(marker: DefaultConstructorMarker?) : this()

    fun serializer(): KSerializer<GeminiRequest.Content.Part> = PartSerializer
}
