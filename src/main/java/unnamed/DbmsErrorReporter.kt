/*
 * Builds plain-text and HTML error reports for one DBMS id, adding advice from advisors that are
 * asked in the order they were added. The companion's forDbmsId caches one reporter per id,
 * registering each new one with DbmsRegistry before caching it. Both report builders fetch advice
 * through that cached reporter for the same id, not through the instance they are called on.
 * Connection errors get a fixed title and never get advice.
 */
package unnamed

import com.alravia.dbschema.dbms.Dbms
import com.alravia.dbschema.schema.Connector
import com.alravia.dbschema.sys.action.EscapeChars
import com.alravia.dbschema.sys.util.StringHelper

class DbmsErrorReporter internal constructor(val dbmsId: String) {
    private val advisors: MutableList<ErrorAdvisor> = ArrayList()

    fun putAdvisor(advisor: ErrorAdvisor) {
        advisors.add(advisor)
    }

    /**
     * Returns the first non-null advice and asks no later advisor; with no advisors, or none that
     * answers, the result is null.
     */
    fun findAdvice(errorText: String?, connector: Connector?): String? {
        for (advisor in advisors) {
            val advice = advisor.advise(connector, errorText)
            if (advice != null) return advice
        }
        return null
    }

    fun buildErrorHtml(e: Throwable?, customMessage: String?, extraHtml: String?, connector: Connector?, advice: Advice?): String {
        val isConnection = e is ConnectionException
        val msgTitle = if (isConnection) "Check the Connection Settings" else customMessage ?: "Database Error"
        val ret = StringBuilder()
        ret.append("<html><h3>").append(msgTitle).append("</h3>")
        if (extraHtml != null) ret.append(extraHtml)
        if (e != null) {
            val message = Dbms.getInstance(dbmsId).getMessageFromException(e, connector)
            ret.append(EscapeChars.forHtml(message).replace("\n".toRegex(), "<br>\n"))
            if (!isConnection) {
                // The text searched is the DBMS message followed by the full stack trace, so
                // advisors can match text in the trace too.
                val advisorAdvice = forDbmsId(dbmsId).findAdvice(
                    """
                        $message
                        ${e.stackTraceToString()}
                        """.trimIndent(), connector
                )
                if (advisorAdvice != null || advice != null) {
                    ret.append("\n<h3>DbSchema Advice</h3>")
                    if (advisorAdvice != null) {
                        // Advisor advice wins over the passed advice, and a literal ${dbms} in it
                        // becomes the lowercased id, so "MySql" gives "mysql".
                        ret.append(advisorAdvice.replace("\${dbms}", dbmsId.lowercase()))
                    } else {
                        // Reached only when advice is non-null, because the branch above covers
                        // advisorAdvice.
                        ret.append("<br>").append(advice!!.text)
                    }
                }
            }
        }
        return ret.toString()
    }

    fun describeError(e: Throwable, connector: Connector?): String {
        val result = StringBuilder()
        val message: String = Dbms.getInstance(dbmsId).getMessageFromException(e, connector)
        result.append(message)
        if (e !is ConnectionException) {
            // Only the message is searched here, without the stack trace, and the advice is turned
            // into plain text and appended right after the message.
            val advice: String? = forDbmsId(dbmsId).findAdvice(message, connector)
            if (advice != null) {
                result.append(StringHelper.toPlainText(advice))
            }
        }
        return result.toString()
    }

    fun buildSimpleErrorHtml(e: Throwable?, advice: Advice?): String {
        return buildErrorHtml(e, null, null, null, advice)
    }

    companion object {
        private val registry: MutableMap<String?, DbmsErrorReporter> = LinkedHashMap()

        fun forDbmsId(dbmsId: String): DbmsErrorReporter {
            // A blank id such as "  " throws NullPointerException before anything is cached or
            // registered.
            if (dbmsId.isBlank()) {
                throw NullPointerException("Missing name when searching for a DBMS.")
            }
            var reporter = registry[dbmsId]
            if (reporter == null) {
                reporter = DbmsErrorReporter(dbmsId)
                DbmsRegistry.register(reporter, true)
                registry[dbmsId] = reporter
            }
            return reporter
        }
    }
}
