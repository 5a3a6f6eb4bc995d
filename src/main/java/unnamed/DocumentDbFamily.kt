/*
 * Classifies DBMS ids by exact, case-sensitive comparison with fixed names.
 */
package unnamed

object DocumentDbFamily {
	fun isMongoFamily(dbmsId: String): Boolean {
		return dbmsId == "MongoDb" || dbmsId == "DocumentDB"
	}

	fun isDynamoDb(dbmsId: String): Boolean {
		return "DynamoDB" == dbmsId
	}
}
