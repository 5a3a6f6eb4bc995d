package com.alravia.dbschema.dbms.sync.model;

import com.alravia.dbschema.dbms.sync.engine.diffs.AbstractDiff;

/** Decides which diffs a sync leaves out. */
public interface SyncFilter {
    /** True drops the diff. */
    boolean rejectDiff(AbstractDiff diff);
}
