/*
 * Keeps a table's or view's columns in one UnitList, which getAttributes and childLists both hand
 * out directly, so changes through either reach the same list. Columns are added with
 * createColumn. getImportedRelations finds incoming foreign keys by scanning every entity of the
 * project and asking each one for its relations.
 */
package unnamed;

import com.alravia.dbschema.diagram.model.AbstractUnit;
import com.alravia.dbschema.schema.Column;
import com.alravia.dbschema.schema.SchemaUnit;
import com.alravia.dbschema.schema.Diagram;
import com.alravia.dbschema.schema.ForeignKey;
import com.alravia.dbschema.schema.Schema;
import com.alravia.dbschema.schema.UnitList;

import java.util.ArrayList;
import java.util.List;

/** A unit made of columns inside a schema: a table or a view. */
public abstract class CompositeType extends SchemaUnit implements Entity {
    protected final UnitList<Column> attributes = new UnitList<>();

    protected CompositeType(Schema schema, String name) {
        super(schema, name);
    }

    @Override
    public List<Column> getAttributes() { return attributes; }

    public Column getAttribute(String name) { return attributes.getByName(name); }

    public Column createColumn(String name, String type) {
        Column column = new Column(this, null, name);
        // The column gets its type before it joins the list, so it is not added untyped.
        column.setType(type);
        attributes.add(column);
        return column;
    }

    @Override
    public String getNameWithSchemaName() { return schema.getName() + "." + name; }

    /** The name a diagram shows: with the schema when the diagram shows schema names. */
    public String getDisplayName(Diagram diagram) {
        // A null diagram gives the bare name. With schema names shown, schema "sales" and table
        // "orders" give "sales.orders".
        return diagram != null && diagram.isShowSchemaName() ? getNameWithSchemaName() : name;
    }

    @Override
    public boolean isView() { return false; }

    @Override
    public List<ForeignKey> getRelations() { return new ArrayList<>(); }

    @Override
    public List<Relation> getImportedRelations() {
        List<Relation> imported = new ArrayList<>();
        for (CompositeType other : schema.getProject().getAllEntities()) {
            // Matches by identity, not by name, so a foreign key that targets a different object
            // with the same name is not counted.
            for (ForeignKey fk : other.getRelations()) if (fk.getTargetEntity() == this) imported.add(fk);
        }
        return imported;
    }

    @Override
    public List<? extends List<? extends AbstractUnit>> childLists() { return List.of(attributes); }
}
