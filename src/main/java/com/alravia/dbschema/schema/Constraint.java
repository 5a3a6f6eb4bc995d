/*
 * Holds a table's check constraint. The owning table is fixed at construction and gives both the
 * parent unit and the DBMS id, while the condition text can be changed later.
 */
package com.alravia.dbschema.schema;

import com.alravia.dbschema.diagram.model.AbstractUnit;

/** A check constraint of a table; text is its condition. */
public class Constraint extends AbstractUnit implements DbUnit {
    private final Table entity;
    private String text;

    public Constraint(Table entity, String name, String text) {
        super(name);
        this.entity = entity;
        this.text = text;
    }

    public Table getEntity() { return entity; }

    @Override
    public AbstractUnit getParentUnit() { return entity; }

    @Override
    public String getDbId() { return entity.getDbId(); }

    public String getText() { return text; }

    public void setText(String text) { this.text = text; }

    /**
     * Turns a missing comment into an empty string, so callers can use the result without a null
     * check.
     */
    public String getCommentNotNull() { return getComment() == null ? "" : getComment(); }
}
