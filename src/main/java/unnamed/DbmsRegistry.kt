package unnamed

import com.alravia.dbschema.dbms.DbmsDef
import com.alravia.dbschema.schema.Connector

/** Gives the error reporters of the DBMSs their advisors. */
object DbmsRegistry {
    /**
     * With [definedAdvice], adds to [reporter] one advisor per `advice.<n>.pattern` / `advice.<n>.text`
     * pair of the DBMS definition (and the definitions it extends), in the order of n: the text when
     * the pattern is found in the error text.
     */
    fun register(reporter: DbmsErrorReporter, definedAdvice: Boolean) {
        if (!definedAdvice) return
        val defs = DbmsDef.readDefinition(reporter.dbmsId) ?: return
        val numbers = defs.stringPropertyNames().mapNotNull { Regex("advice\\.(\\d+)\\.pattern").matchEntire(it)?.groupValues?.get(1)?.toInt() }.sorted()
        for (n in numbers) {
            val pattern = Regex(defs.getProperty("advice.$n.pattern"))
            val text = defs.getProperty("advice.$n.text") ?: continue
            reporter.putAdvisor { _, errorText -> if (errorText != null && pattern.containsMatchIn(errorText)) text else null }
        }
    }
}

/** Advice on an error text, or null when it has none. */
fun interface ErrorAdvisor {
    fun advise(connector: Connector?, errorText: String?): String?
}

/** Advice a caller adds to an error report. */
data class Advice(val text: String)
