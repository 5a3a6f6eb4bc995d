package unnamed

import com.alravia.dbschema.schema.ForeignKey
import com.alravia.dbschema.schema.Schema
import com.alravia.dbschema.schema.SchemaMapping
import com.alravia.dbschema.schema.Table

internal class SchemaResolver(private val schemaMapping: SchemaMapping?) {

    /**
     * Target schema of a foreign key:
     * 1. the schema of the given type, if the key stays within one schema,
     * 2. else the local schema given by the mapping,
     * 3. else a similar schema of the project.
     */
    fun resolveTargetSchema(key: ForeignKey, type: CompositeType): Schema? {
        val schema = key.targetEntity.schema
        // Identity comparison: both ends must share the same schema object.
        if (schema === key.entity.schema) {
            return type.schema
        }
        val project = type.schema.project
        // With no mapping, or no mapped schema, the lookup falls back to a similar schema.
        var targetSchema = schemaMapping?.getLocalSchema(project, schema.getNameWithCatalog());
        if (targetSchema == null) {
            targetSchema = project.getSimilarSchema(schema)
        }
        return targetSchema
    }

    fun resolveTargetTable(key: ForeignKey, type: CompositeType): Table? {
        val schema = resolveTargetSchema(key, type)
        // Null when no schema resolves or it has no table with the target's name.
        return schema?.getTable(key.targetEntity.name)
    }


}
