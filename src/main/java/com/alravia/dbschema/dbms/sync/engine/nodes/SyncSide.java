package com.alravia.dbschema.dbms.sync.engine.nodes;

/** One of the two sides of a comparison. */
public enum SyncSide {
    left, right;

    public SyncSide opposite() { return this == left ? right : left; }
}
