/*
 * Maps URL parameters to their position in UrlParam.urlParameters and, through that position, to a
 * driver slot or to a per-DBMS default value.
 */
package unnamed

import com.alravia.dbschema.dbms.DbmsDef

object UrlParamHelper {
    @JvmStatic
    fun isNotDatabaseParam(param: UrlParam): kotlin.Boolean {
        return param != UrlParam.db
    }

    @JvmStatic
    fun indexOfUrlParam(param: UrlParam): Int {
        val position = UrlParam.urlParameters.indexOf(param)
        // A parameter absent from urlParameters throws here, so slot and default lookups fail for
        // it too.
        if (position < 0) {
            throw IllegalArgumentException("$param is not a URL parameter")
        }
        return position
    }

    @JvmStatic
    fun getUrlParamSlot(param: UrlParam): Int {
        return DriverRelease.slotOf(indexOfUrlParam(param))
    }

    @JvmStatic
    fun getParamName(param: UrlParam): String {
        return param.name
    }

    @JvmStatic
    fun getDefaultUrlParam(def: DbmsDef, param: UrlParam): String? {
        // The db parameter has no default and gives null; for the others, position 0 reads
        // defaultUrlParam, 1 reads defaultUrlParam2, and so on up to position 4.
        return if (!isNotDatabaseParam(param)) null else getDefaultUrlParams(def)[indexOfUrlParam(param)]
    }

    private fun getDefaultUrlParams(def: DbmsDef): Array<String?> {
        return arrayOf(
            def.defaultUrlParam.value(),
            def.defaultUrlParam2.value(),
            def.defaultUrlParam3.value(),
            def.defaultUrlParam4.value(),
            def.defaultUrlParam5.value()
        )
    }
}
