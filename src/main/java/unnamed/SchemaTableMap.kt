/*
 * Indexes a schema's entities by name and creates and caches a table for any name it lacks;
 * duplicate names keep the last entity.
 */
package unnamed

import com.alravia.dbschema.schema.Schema

public class SchemaTableMap internal constructor(private val schema: Schema) : HashMap<String, CompositeType>() {
	init {
		for (table in schema.entities) {
			this.put(table.name, table)
		}
	}

	public fun getOrCreateTable(name: String?): CompositeType? {
		var table = this[name]
		if (table == null && name != null) {
			table = schema.createTable(name)
			this.put(name, table)
		}
		return table
	}
}
