package unnamed;

import com.alravia.dbschema.schema.Column;
import com.alravia.dbschema.schema.ForeignKey;

import java.util.List;

/** A table or view as diagrams and documentation see it. */
public interface Entity extends com.alravia.dbschema.diagram.model.TreeUnit {
    String getName();

    String getNameWithSchemaName();

    boolean isView();

    List<Column> getAttributes();

    /** The foreign keys leaving this entity. */
    List<ForeignKey> getRelations();

    /** The relations of other entities pointing at this one. */
    List<Relation> getImportedRelations();
}
