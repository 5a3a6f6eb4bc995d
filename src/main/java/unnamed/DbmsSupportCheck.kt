package unnamed

import com.alravia.dbschema.dbms.Dbms

/**
 * Tells whether a DBMS name resolves to one of the two dialects accepted here.
 */
class DbmsSupportCheck private constructor() {

    fun isSupported(dbmsName: String): Boolean {
        // Any other result of forName counts as unsupported.
        return when (Dbms.forName(dbmsName)) {
            is LegacyDbms, is ExtendedDbms -> true
            else -> false
        }
    }
}
