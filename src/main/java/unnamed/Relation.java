package unnamed;

import com.alravia.dbschema.schema.Column;

import java.util.List;

/** A link from source columns of one entity to target columns of another. */
public interface Relation {
    String getName();

    String getComment();

    /** The referencing entity. */
    Entity getEntity();

    List<Column> getSourceAttributes();

    List<Column> getTargetAttributes();

    boolean isVirtual();
}
