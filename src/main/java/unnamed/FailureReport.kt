/*
 * Builds a plain-text report of a failed commit from two lists, with a blank line between the
 * statement blocks.
 */
package unnamed

import com.alravia.dbschema.dbms.sync.engine.diffs.AlterStatement
import com.alravia.dbschema.dbms.sync.engine.nodes.StatementFailure

/**
 * Formats a message listing every statement the database refused, with the cause's message,
 * plus the statements that were not run because of it.
 */
object FailureReport {
    /**
     * Both lists are cast without checks, so each element must be a non-null StatementFailure or
     * AlterStatement, or the cast or !! throws at that element. An empty failures list still gives
     * the plural heading with 0.
     */
    fun formatMessage(failures: MutableList<*>, skipped: MutableList<*>): String {
        val builder = StringBuilder()
        builder.append(if (failures.size == 1) "The database refused one statement of the commit:" else
            "The database refused " + failures.size.toString() + " statements of the commit:")
        for (failure in failures as MutableList<StatementFailure?>) {
            builder.append("\n\n").append(failure!!.getStatement().toString().trim())
            builder.append("\n").append(failure.getCause().localizedMessage)
        }
        // The skipped section, heading included, appears only when skipped has entries.
        if (!skipped.isEmpty()) {
            builder.append("\n\n")
            builder.append(if (skipped.size == 1) "One further statement was left unrun, because it depends on a refused one:" else skipped.size.toString() + " further statements were left unrun, because they depend on a refused one:")
            for (statement in skipped as MutableList<AlterStatement?>) {
                builder.append("\n").append(statement!!.toString().trim())
            }
        }
        return builder.toString()
    }
}
