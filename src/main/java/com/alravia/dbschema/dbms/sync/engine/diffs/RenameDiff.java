package com.alravia.dbschema.dbms.sync.engine.diffs;

import com.alravia.dbschema.dbms.Dbms;
import com.alravia.dbschema.dbms.sync.engine.nodes.SyncPair;
import com.alravia.dbschema.dbms.sync.engine.nodes.SyncSide;
import com.alravia.dbschema.diagram.model.AbstractUnit;
import unnamed.MergeOptions;

import java.util.List;

/** The two units of a pair have different names. */
public class RenameDiff extends AbstractDiff {
    public RenameDiff(SyncPair pair) {
        super(pair);
    }

    @Override
    public String getDiffString(SyncSide side) {
        return "Name " + pair.getUnit(side).getName();
    }

    @Override
    public void merge(SyncSide side, MergeOptions options) {
        pair.getUnit(side).setName(pair.getUnit(side.opposite()).getName());
    }

    /** Renames the database unit to this side's name; where the DBMS cannot rename it, drops and creates it. */
    @Override
    public AlterScript commitInto(String dbId, SyncSide side, boolean flag) {
        AlterScript script = new AlterScript(dbId);
        Dbms dbms = Dbms.get(dbId);
        AbstractUnit unit = pair.getUnit(side), old = pair.getUnit(side.opposite());
        List<AlterStatement> rename = dbms.renameStatements(unit, old.getName());
        if (rename != null) {
            script.addAll(rename);
        } else {
            script.addAll(dbms.dropStatements(old));
            script.addAll(dbms.createStatements(unit));
        }
        return script;
    }
}
