package com.alravia.dbschema.dbms.sync.engine.nodes;

/** What the user chose for a difference: take it into the left side, into the right side, or leave it. */
public enum SyncAction {
    toLeft, toRight, none
}
