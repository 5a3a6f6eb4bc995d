package unnamed;

import com.alravia.dbschema.dbms.Dbms;
import com.alravia.dbschema.dbms.sync.engine.diffs.AbstractDiff;
import com.alravia.dbschema.dbms.sync.engine.diffs.AlterScript;
import com.alravia.dbschema.dbms.sync.engine.diffs.UnitCopier;
import com.alravia.dbschema.dbms.sync.engine.nodes.SyncPair;
import com.alravia.dbschema.dbms.sync.engine.nodes.SyncSide;
import com.alravia.dbschema.diagram.model.AbstractUnit;

/** A unit present on one side only: merging copies it over or deletes it, committing creates or drops it. */
public class UnitDiff extends AbstractDiff {
    public UnitDiff(SyncPair pair) {
        super(pair);
    }

    @Override
    public String getDiffString(SyncSide side) {
        return pair.getUnit(side) == null ? "Missing" : "Exists";
    }

    /** True when the merge that runs asks for virtual units. */
    public boolean isMergeAsVirtual() {
        MergeOptions options = pair.getMergeOptions();
        return options != null && options.isAsVirtual();
    }

    @Override
    public void merge(SyncSide side, MergeOptions options) {
        AbstractUnit source = pair.getUnit(side.opposite()), target = pair.getUnit(side);
        if (source != null && target == null) {
            AbstractUnit parent = pair.getParent(side);
            if (parent != null) UnitCopier.copy(source, parent, pair::defer, options);
        } else if (target != null && source == null) {
            UnitCopier.delete(target);
        }
    }

    /** Creates this side's unit and drops the opposite one; an excluded unit adds nothing. */
    @Override
    public AlterScript commitInto(String dbId, SyncSide side, boolean flag) {
        AlterScript script = new AlterScript(dbId);
        Dbms dbms = Dbms.get(dbId);
        AbstractUnit unit = pair.getUnit(side), opposite = pair.getUnit(side.opposite());
        if (unit != null && !ComparisonSync.instance.isExcluded(unit)) script.addAll(dbms.createStatements(unit));
        if (opposite != null && !ComparisonSync.instance.isExcluded(opposite)) script.addAll(dbms.dropStatements(opposite));
        return script;
    }
}
