/*
 * Acts as an McpDescription annotation instance: equal to any McpDescription with the same value,
 * hashed from the member name and value, and reporting McpDescription as its annotation type.
 */
package unnamed

/** Stands in for an @[McpDescription] instance carrying the given value. */
class McpDescriptionImpl(override val value : String) : McpDescription
{

 override fun equals(other : Any?) : Boolean
 {
  // Any McpDescription implementation counts, not only this class.
  if (other !is McpDescription) return false

  if (value != other.value) return false

  return true
 }

 override fun hashCode() : Int
 {
  var result = "value".hashCode() * 127
  result = result xor value.hashCode()
  return result
 }

 override fun toString() : String
 {
  return "@com.alravia.dbschema.ai.mcp.tool.McpDescription(value=$value)"
 }

 override fun annotationType() : Class<out Annotation>
 {
  return McpDescription::class.java
 }
}
