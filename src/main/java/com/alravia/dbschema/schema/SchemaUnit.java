package com.alravia.dbschema.schema;

import com.alravia.dbschema.diagram.model.AbstractUnit;

/** A unit that lives in a schema and takes its DBMS from it. */
public abstract class SchemaUnit extends AbstractUnit implements DbUnit {
    protected final Schema schema;

    protected SchemaUnit(Schema schema, String name) {
        super(name);
        this.schema = schema;
    }

    public Schema getSchema() { return schema; }

    @Override
    public AbstractUnit getParentUnit() { return schema; }

    @Override
    public String getDbId() { return schema.getDbId(); }
}
