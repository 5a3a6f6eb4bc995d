package com.alravia.dbschema.schema;

/** A unit that belongs to a database of one DBMS. */
public interface DbUnit {
    String getDbId();

    String getName();
}
