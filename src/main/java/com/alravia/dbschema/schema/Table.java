/*
 * Extends the composite type with a table's own parts: indexes, foreign keys and check
 * constraints. Each part has a name-searchable list and a factory that sets this table as owner.
 * The primary key is not stored on its own; it is found by scanning the indexes for that type.
 * Options exist both as raw text and as a map from chosen code to value, and a table may name a
 * super table with a discriminator.
 */
package com.alravia.dbschema.schema;

import com.alravia.dbschema.diagram.model.AbstractUnit;
import unnamed.CompositeType;

import java.util.List;

/** A table: columns, indexes (the primary key among them), foreign keys and check constraints. */
public class Table extends CompositeType {
    private final UnitList<Index> indexes = new UnitList<>();
    private final UnitList<ForeignKey> foreignKeys = new UnitList<>();
    private final UnitList<Constraint> constraints = new UnitList<>();
    private String options;
    /** The table options chosen in the option list: code to typed value (null for an option without one). */
    private final java.util.Map<String, String> chosenOptions = new java.util.LinkedHashMap<>();
    private Table superTable;
    private String superTableDiscriminator;

    public Table(Schema schema, String name) {
        super(schema, name);
    }

    @Override
    public String getSymbolicName() { return "Table"; }

    public UnitList<Index> getIndexes() { return indexes; }

    public Index getIndex(String name) { return indexes.getByName(name); }

    /**
     * Returns the first primary-key index in list order, or null when there is none.
     */
    public Index getPrimaryKey() {
        for (Index index : indexes) if (index.getType() == IndexType.PRIMARY_KEY) return index;
        return null;
    }

    /**
     * Adds without checking the name, so a second call with the same name adds a second index.
     */
    public Index createIndex(String name, IndexType type) {
        Index index = new Index(this, name, type);
        indexes.add(index);
        return index;
    }

    /**
     * A table's relations are its foreign keys, returned as the same live list.
     */
    @Override
    public List<ForeignKey> getRelations() { return foreignKeys; }

    public UnitList<ForeignKey> getForeignKeys() { return foreignKeys; }

    /**
     * The key starts with no columns; add the pairs afterwards on the returned key.
     */
    public ForeignKey createForeignKey(String name, Table target) {
        ForeignKey fk = new ForeignKey(this, name, target);
        foreignKeys.add(fk);
        return fk;
    }

    public UnitList<Constraint> getConstraints() { return constraints; }

    public Constraint createConstraint(String name, String text) {
        Constraint constraint = new Constraint(this, name, text);
        constraints.add(constraint);
        return constraint;
    }

    public String getOptions() { return options; }

    public void setOptions(String options) { this.options = options; }

    public java.util.Map<String, String> getChosenOptions() { return chosenOptions; }

    public Table getSuperTable() { return superTable; }

    public void setSuperTable(Table superTable) { this.superTable = superTable; }

    public String getSuperTableDiscriminator() { return superTableDiscriminator; }

    public void setSuperTableDiscriminator(String discriminator) { this.superTableDiscriminator = discriminator; }

    @Override
    public List<? extends List<? extends AbstractUnit>> childLists() {
        // The inherited attributes come first, then indexes, foreign keys and constraints.
        return List.of(attributes, indexes, foreignKeys, constraints);
    }
}
