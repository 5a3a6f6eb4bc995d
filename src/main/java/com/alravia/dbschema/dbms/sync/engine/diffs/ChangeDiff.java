/*
 * Records one property that differs between the two units of a pair. UnitCopier reads its value
 * for display and copies it across on merge, and the DBMS of the given id turns it into ALTER
 * statements for a commit.
 */
package com.alravia.dbschema.dbms.sync.engine.diffs;

import com.alravia.dbschema.dbms.Dbms;
import com.alravia.dbschema.dbms.sync.engine.nodes.SyncPair;
import com.alravia.dbschema.dbms.sync.engine.nodes.SyncSide;
import com.alravia.dbschema.diagram.model.AbstractUnit;
import unnamed.MergeOptions;

/** A property that differs between the two units of a pair. */
public class ChangeDiff extends AbstractDiff {
    private final String property;

    public ChangeDiff(SyncPair pair, String property) {
        super(pair);
        this.property = property;
    }

    public String getProperty() { return property; }

    @Override
    public String getDiffString(SyncSide side) {
        AbstractUnit unit = pair.getUnit(side);
        // A side with no unit shows only the property name and a colon, e.g. "comment: ".
        return property + ": " + (unit == null ? "" : UnitCopier.value(unit, property));
    }

    @Override
    public void merge(SyncSide side, MergeOptions options) {
        // Copies the opposite unit's value onto this side; pair::defer postpones a foreign key's
        // new target until the rest of the merge has run.
        UnitCopier.assign(pair.getUnit(side), pair.getUnit(side.opposite()), property, pair::defer);
    }

    @Override
    public AlterScript commitInto(String dbId, SyncSide side, boolean flag) {
        AlterScript script = new AlterScript(dbId);
        script.addAll(Dbms.get(dbId).alterStatements(pair.getUnit(side), pair.getUnit(side.opposite()), property));
        return script;
    }
}
