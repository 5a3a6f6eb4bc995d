/*
 * Sorts a throwable into USER or APPLICATION by walking its cause chain and testing each link with
 * one of two predicates. ConnectionException and network errors count as user in both predicates.
 * They differ only for SQLException: one goes by the exception's class package, the other by its
 * SQLState class.
 */
package unnamed

import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.sql.SQLException
import javax.net.ssl.SSLException

object ExceptionClassifier {

    fun classifyBySide(e: Throwable): ErrorCategory =
        classify(e, this::isUserSide)

    fun classifyByEnvironment(e: Throwable): ErrorCategory =
        classify(e, this::isUserEnvironment)

    private fun classify(e: Throwable, check: (Throwable) -> Boolean): ErrorCategory {
        var current: Throwable? = e
        var depth = 0
        // At most 20 links are tested, so a very deep or cyclic chain ends as APPLICATION.
        while (current != null && depth < 20) {
            if (check(current)) return ErrorCategory.USER
            // A throwable that is its own cause would repeat the same link, so the walk stops
            // there.
            if (current.cause === current) break
            current = current.cause
            depth++
        }
        return ErrorCategory.APPLICATION
    }

    private fun isUserSide(e: Throwable): Boolean =
        when {
            e is ConnectionException -> true
            // SQL errors count as user side unless their class is in the com.alravia. package.
            e is SQLException -> !e.javaClass.name.startsWith("com.alravia.")
            isNetworkError(e) -> true
            else -> false
        }

    private fun isUserEnvironment(e: Throwable): Boolean =
        when {
            e is ConnectionException -> true
            e is SQLException -> isInfrastructureSqlError(e)
            isNetworkError(e) -> true
            else -> false
        }

    private fun isNetworkError(e: Throwable): Boolean =
        when (e) {
            is UnknownHostException, is SocketException,
            is SocketTimeoutException, is SSLException -> true
            else -> e.javaClass.name.startsWith("com.mongodb.") ||
                e.javaClass.name.startsWith("com.jcraft.jsch.")
        }

    private val userErrorSqlStates = setOf("08", "28", "53", "57")

    private fun isInfrastructureSqlError(e: SQLException): Boolean {
        // A null or one-character state never matches. For example, state "08001" gives the prefix
        // "08", which is in the set.
        val sqlState = e.sqlState ?: return false
        if (sqlState.length < 2) return false
        return sqlState.substring(0, 2) in userErrorSqlStates
    }
}
