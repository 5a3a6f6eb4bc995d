package com.alravia.dbschema.dbms.sync.engine.nodes

import java.sql.SQLException

/**
 * failures must be non-empty and its first entry must have a non-null cause. SQL state and error
 * code are taken from that first cause.
 */
class SyncCommitException(
    val failures: MutableList<StatementFailure>,
    val notRun: MutableList<String?>,
) : SQLException(
    formatMessage(
        failures,
        notRun
    ),
    failures.first().cause!!.sqlState,
    failures.first().cause!!.errorCode, failures.first().cause
) {
    companion object {
        // Builds the exception message from the failed and the skipped statements
        private fun formatMessage(failures: List<StatementFailure>, notRun: List<String?>): String {
            val message = StringBuilder()
            for (failure in failures) {
                message.append(failure.cause?.message).append('\n')
            }
            for (statement in notRun) {
                message.append(statement).append('\n')
            }
            return message.toString()
        }
    }
}
