package com.alravia.dbschema.dbms.sync.engine.diffs;

import com.alravia.dbschema.diagram.model.AbstractUnit;
import com.alravia.dbschema.schema.ForeignKey;
import com.alravia.dbschema.schema.Table;
import unnamed.StatementDependency;

/**
 * One SQL statement of an ALTER script, with the unit it changes. A drop runs before the creations
 * and in reverse dependency order.
 */
public class AlterStatement {
    private final String sql;
    private final AbstractUnit unit;
    private final boolean drop;
    private final StatementDependency dependency;

    public AlterStatement(String sql, AbstractUnit unit, int priority, boolean drop) {
        this.sql = sql;
        this.unit = unit;
        this.drop = drop;
        this.dependency = new StatementDependency(unit, priority);
    }

    public AbstractUnit getUnit() { return unit; }

    public boolean isDrop() { return drop; }

    public StatementDependency getDependency() { return dependency; }

    /** True when the other statement must run after this one. */
    public boolean mustPrecede(AlterStatement other) {
        if (drop != other.drop) return drop;
        if (drop && unit instanceof Table table && other.unit instanceof Table target && refers(table, target)) return true;
        return drop ? other.getDependency().dependsOn(getDependency()) : getDependency().dependsOn(other.getDependency());
    }

    /** True when a foreign key of the table points at the target, so the table is dropped first. */
    private static boolean refers(Table table, Table target) {
        for (ForeignKey fk : table.getForeignKeys()) if (fk.getTargetEntity() == target && target != table) return true;
        return false;
    }

    /** True when this statement refused means the other must not run: a drop or a creation it must precede. */
    public boolean blocks(AlterStatement other) {
        return drop == other.drop && mustPrecede(other);
    }

    @Override
    public String toString() { return sql; }
}
