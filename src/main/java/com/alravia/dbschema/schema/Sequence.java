package com.alravia.dbschema.schema;

/** A sequence; options is the text after its name, e.g. "START WITH 1 INCREMENT BY 1". */
public class Sequence extends SchemaUnit {
    private String options;

    public Sequence(Schema schema, String name) {
        super(schema, name);
    }

    public String getOptions() { return options; }

    public void setOptions(String options) { this.options = options; }
}
