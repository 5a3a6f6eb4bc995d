package com.alravia.dbschema.dbms.sync.engine.diffs;

import com.alravia.dbschema.dbms.sync.engine.nodes.SyncPair;
import com.alravia.dbschema.dbms.sync.engine.nodes.SyncSide;
import unnamed.MergeOptions;

/**
 * One difference of a pair. merge(side) makes that side equal to the opposite one; commitInto(side)
 * gives the statements that make a database holding the opposite side equal to that side.
 */
public abstract class AbstractDiff {
    protected final SyncPair pair;

    protected AbstractDiff(SyncPair pair) {
        this.pair = pair;
    }

    public SyncPair getPair() { return pair; }

    public abstract String getDiffString(SyncSide side);

    public abstract void merge(SyncSide side, MergeOptions options);

    public abstract AlterScript commitInto(String dbId, SyncSide side, boolean flag);

    @Override
    public String toString() { return getDiffString(SyncSide.left); }
}
