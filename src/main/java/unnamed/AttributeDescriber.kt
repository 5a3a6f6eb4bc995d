package unnamed

import com.alravia.dbschema.diagram.model.Attribute
import com.alravia.dbschema.schema.Column

/** Tooltip texts of a diagram attribute. */
object AttributeDescriber {
    /** Name and type, with NOT NULL and the default value when set. */
    fun describe(attribute: Attribute): String {
        if (attribute !is Column) return attribute.name
        val sb = StringBuilder(attribute.nameWithPath).append(' ').append(attribute.getTypeString(ColumnTypeFormat.documentation))
        if (attribute.isMandatory) sb.append(" NOT NULL")
        if (attribute.hasDefaultValue()) sb.append(" DEFAULT ").append(attribute.defaultValue)
        return sb.toString()
    }

    /** "References target(columns)" for each foreign key the column starts; null when it starts none. */
    fun foreignKeyDescription(attribute: Attribute, showSchemaName: Boolean): String? {
        val entity = (attribute as? Column)?.entity ?: return null
        val lines = entity.relations.filter { attribute in it.sourceAttributes }.map {
            val target = it.targetEntity
            "References " + (if (showSchemaName) target.nameWithSchemaName else target.name) + "(" + it.targetAttributes.joinToString(", ") { c -> c.name } + ")"
        }
        return if (lines.isEmpty()) null else lines.joinToString("\n")
    }
}
