package unnamed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A model list as the OpenAI-style APIs return it: `{"data":[{"id":…}]}`. */
@Serializable
data class ModelListRepresentation<T>(val data: List<T>)

@Serializable
data class Model(val id: String, @SerialName("display_name") val displayName: String? = null)
