/*
 * Exposes AzureOpenAiResponseSerializer as a star-projected KSerializer; the marker argument is
 * ignored.
 */
import kotlin.jvm.internal.DefaultConstructorMarker
import kotlinx.serialization.KSerializer

class AzureOpenAiResponseCompanion private constructor() {
    fun serializer(): KSerializer<*> = AzureOpenAiResponseSerializer

    constructor(marker: DefaultConstructorMarker?) : this()
}
