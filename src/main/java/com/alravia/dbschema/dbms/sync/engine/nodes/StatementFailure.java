package com.alravia.dbschema.dbms.sync.engine.nodes;

import com.alravia.dbschema.dbms.sync.engine.diffs.AlterStatement;

import java.sql.SQLException;

/** A statement of a commit that the database refused, with its error. */
public class StatementFailure {
    private final AlterStatement statement;
    private final SQLException cause;

    public StatementFailure(AlterStatement statement, SQLException cause) {
        this.statement = statement;
        this.cause = cause;
    }

    public AlterStatement getStatement() { return statement; }

    public SQLException getCause() { return cause; }
}
