package com.alravia.dbschema.schema;

/** The type of a column: a DBMS type by name, or a user data type of the schema. */
public interface DataType {
    String getName();
}
