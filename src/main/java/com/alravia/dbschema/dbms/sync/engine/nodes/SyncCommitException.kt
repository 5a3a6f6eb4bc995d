/*
 * Reports a failed sync commit as an SQLException that carries the statements that failed and
 * those never run, taking SQL state, error code and cause from the first failure.
 */
package com.alravia.dbschema.dbms.sync.engine.nodes

import com.alravia.dbschema.dbms.sync.engine.diffs.AlterStatement
import unnamed.FailureReport
import java.sql.SQLException

/**
 * The failure list must be non-empty and its first entry must have a cause, or construction
 * throws.
 */
class SyncCommitException(
    val failures: MutableList<StatementFailure>,
    val notRun: MutableList<AlterStatement>,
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
        private fun formatMessage(failures: MutableList<StatementFailure>, notRun: MutableList<AlterStatement>): String {
            return FailureReport.formatMessage(failures, notRun)
        }
    }
}
