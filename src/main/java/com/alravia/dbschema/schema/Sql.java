package com.alravia.dbschema.schema;

/** A function, procedure or trigger: its whole CREATE text. */
public class Sql extends SchemaUnit {
    private final boolean procedure;
    private String text;

    public Sql(Schema schema, String name, boolean procedure) {
        super(schema, name);
        this.procedure = procedure;
    }

    public boolean isProcedure() { return procedure; }

    public String getText() { return text; }

    public void setText(String text) { this.text = text; }

    /** The name as HTML, with its anchor. */
    public String ref() {
        String escaped = name.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
        return "<a id='" + escaped + "'>" + escaped + "</a>";
    }
}
