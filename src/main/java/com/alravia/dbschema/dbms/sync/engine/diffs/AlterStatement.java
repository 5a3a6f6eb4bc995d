package com.alravia.dbschema.dbms.sync.engine.diffs;

import com.alravia.dbschema.diagram.model.AbstractUnit;
import unnamed.StatementDependency;

/**
 * One SQL statement of an ALTER script, with the unit it changes. A drop runs before the creations
 * and in reverse dependency order.
 */
public class AlterStatement {
    private final String sql;
    private final AbstractUnit unit;
    private final int priority;
    private final boolean drop;

    public AlterStatement(String sql, AbstractUnit unit, int priority, boolean drop) {
        this.sql = sql;
        this.unit = unit;
        this.priority = priority;
        this.drop = drop;
    }

    public AbstractUnit getUnit() { return unit; }

    public boolean isDrop() { return drop; }

    public StatementDependency getDependency() { return new StatementDependency(unit, priority); }

    /** True when the other statement must run after this one. */
    public boolean mustPrecede(AlterStatement other) {
        if (drop != other.drop) return drop;
        return drop ? other.getDependency().dependsOn(getDependency()) : getDependency().dependsOn(other.getDependency());
    }

    /** True when this statement refused means the other must not run: a drop or a creation it must precede. */
    public boolean blocks(AlterStatement other) {
        return drop == other.drop && mustPrecede(other);
    }

    @Override
    public String toString() { return sql; }
}
