/*
 * Lists index kinds; every kind except NORMAL counts as unique.
 */
package com.alravia.dbschema.schema;

public enum IndexType {
    PRIMARY_KEY, UNIQUE_KEY, UNIQUE_INDEX, NORMAL;

    public boolean isUnique() { return this != NORMAL; }
}
