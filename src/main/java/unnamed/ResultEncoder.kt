package unnamed

import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Encodes a function's result to the JSON the protocol carries.
 *
 * Its [Json] uses [encodeDefaults][kotlinx.serialization.json.JsonBuilder.encodeDefaults], so properties left at
 * their default values are written too.
 */
internal object ResultEncoder {
    /**
     * encodeDefaults writes fields left at their defaults, so structured content matches
     * outputSchema. The .jsonObject below throws IllegalArgumentException for a non-object result.
     */
    private val json: Json = Json { encodeDefaults = true }

    /** Encodes [value] with [strategy]; the result must encode as a JSON object. */
    fun encode(strategy: SerializationStrategy<Any?>, value: Any?): JsonObject =
        json.encodeToJsonElement(strategy, value).jsonObject
}
