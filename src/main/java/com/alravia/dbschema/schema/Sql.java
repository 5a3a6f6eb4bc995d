package com.alravia.dbschema.schema;

import com.alravia.dbschema.diagram.model.AbstractUnit;

/** A function, procedure or trigger: its whole CREATE text. */
public class Sql extends AbstractUnit implements DbUnit {
    private final Schema schema;
    private final boolean procedure;
    private String text;

    public Sql(Schema schema, String name, boolean procedure) {
        super(name);
        this.schema = schema;
        this.procedure = procedure;
    }

    public Schema getSchema() { return schema; }

    @Override
    public AbstractUnit getParentUnit() { return schema; }

    @Override
    public String getDbId() { return schema.getDbId(); }

    public boolean isProcedure() { return procedure; }

    public String getText() { return text; }

    public void setText(String text) { this.text = text; }

    /** The name as HTML, with its anchor. */
    public String ref() {
        String escaped = name.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
        return "<a id='" + escaped + "'>" + escaped + "</a>";
    }
}
