/*
 * Holds a schema's user data type as its defining script plus a value type, a precision and a
 * virtual flag. It owns the fields of a composite type as columns, and these are its only
 * children. createColumn adds the fields in call order.
 */
package com.alravia.dbschema.schema;

import com.alravia.dbschema.diagram.model.AbstractUnit;

import java.util.List;

/** A user data type: a domain, an enum or a composite type, defined by its script. */
public class UserDataType extends SchemaUnit implements DataType {
    private String script;
    private String valueType;
    /**
     * Boxed so that null can mean no precision was set.
     */
    private Integer precision;
    private boolean virtual;
    private final UnitList<Column> columns = new UnitList<>();

    public UserDataType(Schema schema, String name) {
        super(schema, name);
    }

    public String getScript() { return script; }

    public void setScript(String script) { this.script = script; }

    public String getValueType() { return valueType; }

    public void setValueType(String valueType) { this.valueType = valueType; }

    public Integer getPrecision() { return precision; }

    public void setPrecision(Integer precision) { this.precision = precision; }

    public boolean isVirtual() { return virtual; }

    public void setVirtual(boolean virtual) { this.virtual = virtual; }

    /** The fields of a composite type. */
    public UnitList<Column> getColumns() { return columns; }

    /**
     * Sets the type text after construction and then appends the column, so the order of calls is
     * the field order.
     */
    public Column createColumn(String name, String type) {
        Column column = new Column(this, null, name);
        column.setType(type);
        columns.add(column);
        return column;
    }

    @Override
    public List<? extends List<? extends AbstractUnit>> childLists() { return List.of(columns); }

    @Override
    public String getSymbolicName() { return "Data Type"; }
}
