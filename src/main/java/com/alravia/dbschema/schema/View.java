package com.alravia.dbschema.schema;

import unnamed.CompositeType;

/** A view: its columns and the script that defines it. */
public class View extends CompositeType {
    private String script;

    public View(Schema schema, String name) {
        super(schema, name);
    }

    public String getScript() { return script; }

    public void setScript(String script) { this.script = script; }

    @Override
    public boolean isView() { return true; }

    @Override
    public String getSymbolicName() { return "View"; }
}
