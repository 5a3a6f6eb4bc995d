/*
 * Holds a project's schema and owns its units, each kind in its own name-searchable list: tables,
 * views, functions, procedures, triggers, sequences and user data types. Each create method builds
 * the unit with this schema as owner and appends it to the matching list, so creation order is
 * list order, and none of them checks for an existing name. The DBMS id comes from the project,
 * and the catalog, when set, is put in front of the name.
 */
package com.alravia.dbschema.schema;

import com.alravia.dbschema.diagram.model.AbstractUnit;
import unnamed.CompositeType;

import java.util.ArrayList;
import java.util.List;

/** A schema (or a catalog.schema) with its tables, views, code and types. */
public class Schema extends AbstractUnit implements DbUnit {
    private final Project project;
    private String catalog;
    private final UnitList<Table> tables = new UnitList<>();
    private final UnitList<View> views = new UnitList<>();
    /**
     * Functions and procedures share the Sql type; the list a unit sits in matches the procedure
     * flag that its create method passes.
     */
    private final UnitList<Sql> functions = new UnitList<>();
    private final UnitList<Sql> procedures = new UnitList<>();
    private final UnitList<Trigger> triggers = new UnitList<>();
    private final UnitList<Sequence> sequences = new UnitList<>();
    private final UnitList<UserDataType> userDataTypes = new UnitList<>();

    public Schema(Project project, String name) {
        super(name);
        this.project = project;
    }

    public Project getProject() { return project; }

    @Override
    public AbstractUnit getParentUnit() { return project; }

    @Override
    public String getDbId() { return project.getDbId(); }

    public String getCatalog() { return catalog; }

    public void setCatalog(String catalog) { this.catalog = catalog; }

    /**
     * With no catalog the result is the bare name; catalog "db1" with name "sales" gives
     * "db1.sales".
     */
    public String getNameWithCatalog() { return catalog == null ? name : catalog + "." + name; }

    public UnitList<Table> getTables() { return tables; }

    public UnitList<View> getViews() { return views; }

    public UnitList<Sql> getFunctions() { return functions; }

    public UnitList<Sql> getProcedures() { return procedures; }

    public UnitList<Trigger> getTriggers() { return triggers; }

    public UnitList<Sequence> getSequences() { return sequences; }

    public UnitList<UserDataType> getUserDataTypes() { return userDataTypes; }

    /** Tables, then views. */
    public List<CompositeType> getEntities() {
        // Copies into a new list, so changing the result does not touch the tables or views.
        List<CompositeType> entities = new ArrayList<>(tables);
        entities.addAll(views);
        return entities;
    }

    public Table getTable(String name) { return tables.getByName(name); }

    public Table createTable(String name) {
        Table table = new Table(this, name);
        tables.add(table);
        return table;
    }

    public View createView(String name) {
        View view = new View(this, name);
        views.add(view);
        return view;
    }

    public UserDataType getUserDataType(String name) { return userDataTypes.getByName(name); }

    public UserDataType createUserDataType(String name) {
        UserDataType type = new UserDataType(this, name);
        userDataTypes.add(type);
        return type;
    }

    public Sequence createSequence(String name) {
        Sequence sequence = new Sequence(this, name);
        sequences.add(sequence);
        return sequence;
    }

    public Sql createFunction(String name) {
        // False marks a function; createProcedure passes true.
        Sql sql = new Sql(this, name, false);
        functions.add(sql);
        return sql;
    }

    public Sql createProcedure(String name) {
        Sql sql = new Sql(this, name, true);
        procedures.add(sql);
        return sql;
    }

    /**
     * The trigger goes into this schema's list, not the table's; the owning table is kept only on
     * the trigger and may be null.
     */
    public Trigger createTrigger(String name, Table owningTable) {
        Trigger trigger = new Trigger(this, name, owningTable);
        triggers.add(trigger);
        return trigger;
    }

    @Override
    public List<? extends List<? extends AbstractUnit>> childLists() {
        // User data types and sequences come before tables and views, and functions, procedures
        // and triggers come after them.
        return List.of(userDataTypes, sequences, tables, views, functions, procedures, triggers);
    }
}
