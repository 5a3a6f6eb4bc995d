package com.alravia.dbschema.schema;

import com.alravia.dbschema.diagram.model.AbstractUnit;

/** A sequence; options is the text after its name, e.g. "START WITH 1 INCREMENT BY 1". */
public class Sequence extends AbstractUnit implements DbUnit {
    private final Schema schema;
    private String options;

    public Sequence(Schema schema, String name) {
        super(name);
        this.schema = schema;
    }

    public Schema getSchema() { return schema; }

    @Override
    public AbstractUnit getParentUnit() { return schema; }

    @Override
    public String getDbId() { return schema.getDbId(); }

    public String getOptions() { return options; }

    public void setOptions(String options) { this.options = options; }
}
