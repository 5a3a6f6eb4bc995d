/*
 * Copies a source table's super table and discriminator onto a LogicalDesign table, resolving the
 * super table by name in the project's matching schema.
 */
package unnamed

import com.alravia.dbschema.schema.Table

class SuperTableLinker private constructor() {


    fun linkSuperTable(table: Table, sourceTable: Table) {
        if ("LogicalDesign" == table.dbId) {
            val superTable = sourceTable.superTable ?: return
            val similarSchema = table.schema.project.getSimilarSchema(superTable.schema) ?: return
            table.superTable = similarSchema.tables.getByName(superTable.name)
            table.superTableDiscriminator = sourceTable.superTableDiscriminator
        }
    }
}
