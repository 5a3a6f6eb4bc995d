package unnamed

import kotlinx.schema.generator.json.serialization.SerializationClassJsonSchemaGenerator
import kotlinx.schema.generator.json.serialization.SerializationClassSchemaIntrospector.Config

/**
 * Generates JSON schemas from serializable classes, taking a type's description from its [McpDescription].
 */
val generator = SerializationClassJsonSchemaGenerator(
    introspectorConfig = Config(::descriptionOf),
)

/**
 * The description of the first [McpDescription] among [annotations], or `null` if there is none.
 */
private fun descriptionOf(annotations: List<Annotation>): String? =
    annotations.filterIsInstance<McpDescription>().firstOrNull()?.value
