/*
 * Describes a table's index, whose kind (primary key, unique or normal) decides its symbolic name.
 * Its columns are kept in key order in a live list that callers fill directly, and a static helper
 * turns any column list into text.
 */
package com.alravia.dbschema.schema;

import com.alravia.dbschema.diagram.model.AbstractUnit;

import java.util.ArrayList;
import java.util.List;

/** An index, a unique key or the primary key of a table. */
public class Index extends AbstractUnit implements DbUnit {
    private final Table entity;
    private IndexType type;
    private final List<Column> columns = new ArrayList<>();

    public Index(Table entity, String name, IndexType type) {
        super(name);
        this.entity = entity;
        this.type = type;
    }

    public Table getEntity() { return entity; }

    @Override
    public AbstractUnit getParentUnit() { return entity; }

    @Override
    public String getDbId() { return entity.getDbId(); }

    public IndexType getType() { return type; }

    public void setType(IndexType type) { this.type = type; }

    public List<Column> getColumns() { return columns; }

    /** The column names separated by ", ". */
    public static String columnNames(List<Column> columns) {
        // Adds the separator before every name except the first, so [id, code] gives "id, code"
        // and an empty list gives an empty string.
        StringBuilder names = new StringBuilder();
        for (Column column : columns) {
            if (!names.isEmpty()) names.append(", ");
            names.append(column.getName());
        }
        return names.toString();
    }

    /**
     * Only the primary key shows as "Primary Key"; unique and normal kinds both show as "Index".
     */
    @Override
    public String getSymbolicName() { return type == IndexType.PRIMARY_KEY ? "Primary Key" : "Index"; }
}
