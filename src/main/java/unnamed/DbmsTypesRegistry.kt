/*
 * Returns one shared DbmsTypes per id from DbmsTypes.instances, creating and initializing it on
 * first request; a blank id throws NullPointerException.
 */
package unnamed

import com.alravia.dbschema.dbms.DbmsTypes

public object DbmsTypesRegistry {
	@JvmStatic
    fun getDbmsTypes(dbmsId: String): DbmsTypes {
			if (dbmsId.isBlank()) {
				throw NullPointerException("Have asked for DbmsTypes with empty dbId.")
			}
			var instance = DbmsTypes.instances.get(dbmsId)
			if (instance == null) {
				instance = DbmsTypes(dbmsId)
				DbmsTypesInitializer(instance)
				DbmsTypes.instances.put(dbmsId, instance)
			}
			return instance
		}
}
