/*
 * Models a database design as the root of the unit tree. It owns its schemas, which take their
 * DBMS id from it, and its diagrams, along with settings for synchronization, migration, the saved
 * file and the working connection. Schemas are found by name, created on demand, or matched
 * against another project's schemas when two designs are compared. Entities are gathered from
 * every schema on each call instead of being kept here.
 */
package com.alravia.dbschema.schema;

import com.alravia.dbschema.dbms.sync.engine.nodes.SyncDiffFilter;
import com.alravia.dbschema.diagram.model.AbstractUnit;
import unnamed.CompositeType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** A database design: schemas of one DBMS, plus its diagrams. */
public class Project extends AbstractUnit implements DbUnit {
    private String dbId;
    private final UnitList<Schema> schemas = new UnitList<>();
    private final List<Diagram> diagrams = new ArrayList<>();
    private SyncDiffFilter syncFilter;
    private String migrationFolder;
    private File file;
    private boolean syncProject;
    private Connector operativeConnector;

    /** A project whose DBMS is not known yet; the loader sets it. */
    public Project(String name) {
        // Delegates with the logical-design id, which setDbId can replace later.
        this(name, unnamed.DatabaseCheck.LOGICAL_DESIGN);
    }

    public Project(String name, String dbId) {
        super(name);
        this.dbId = dbId;
    }

    @Override
    public String getDbId() { return dbId; }

    public void setDbId(String dbId) { this.dbId = dbId; }

    public UnitList<Schema> getSchemas() { return schemas; }

    /**
     * The lookup tries an exact name first and then ignores case; it returns null when neither
     * matches.
     */
    public Schema getSchema(String name) { return schemas.getByName(name); }

    public Schema createSchema(String name) {
        Schema schema = new Schema(this, name);
        schemas.add(schema);
        return schema;
    }

    /**
     * Returns the existing schema when the name matches, so asking for "sales" and then "Sales"
     * yields one schema, not two.
     */
    public Schema getOrCreateSchema(String name) {
        Schema schema = getSchema(name);
        return schema != null ? schema : createSchema(name);
    }

    /**
     * The schema of this project matching one of another project: the same name with catalog, else
     * the same name ignoring case, else the only schema when both projects have exactly one.
     */
    public Schema getSimilarSchema(Schema other) {
        // The first pass compares catalog-qualified names ignoring case, so "db1.sales" matches
        // "DB1.SALES".
        for (Schema schema : schemas) if (schema.getNameWithCatalog().equalsIgnoreCase(other.getNameWithCatalog())) return schema;
        Schema byName = schemas.getByName(other.getName());
        if (byName != null) return byName;
        // As a last resort, pairs two single-schema projects even when their names differ, such as
        // "public" with "dbo"; in every other case it returns null.
        return schemas.size() == 1 && other.getProject().getSchemas().size() == 1 ? schemas.get(0) : null;
    }

    public List<Diagram> getDiagrams() { return diagrams; }

    public Diagram createDiagram(String name) {
        Diagram diagram = new Diagram(this, name);
        diagrams.add(diagram);
        return diagram;
    }

    /**
     * Builds a new list on each call, schema by schema, with tables before views inside each
     * schema.
     */
    public List<CompositeType> getAllEntities() {
        List<CompositeType> all = new ArrayList<>();
        for (Schema schema : schemas) all.addAll(schema.getEntities());
        return all;
    }

    /**
     * Stops at the first schema that has any table or view; returns false when there are no
     * schemas.
     */
    public boolean hasEntities() {
        for (Schema schema : schemas) if (!schema.getEntities().isEmpty()) return true;
        return false;
    }

    public SyncDiffFilter getSyncFilter() { return syncFilter; }

    public void setSyncFilter(SyncDiffFilter syncFilter) { this.syncFilter = syncFilter; }

    public String getMigrationFolder() { return migrationFolder; }

    public void setMigrationFolder(String migrationFolder) { this.migrationFolder = migrationFolder; }

    public File getFile() { return file; }

    public void setFile(File file) { this.file = file; }

    /** The connection the project works with, null when it has none. */
    public Connector getOperativeConnector() { return operativeConnector; }

    public void setOperativeConnector(Connector connector) { this.operativeConnector = connector; }

    public boolean isSyncProject() { return syncProject; }

    public void setSyncProject(boolean syncProject) { this.syncProject = syncProject; }

    /**
     * Only schemas are reported as children; diagrams and settings stay outside the child lists.
     */
    @Override
    public List<? extends List<? extends AbstractUnit>> childLists() { return List.of(schemas); }
}
