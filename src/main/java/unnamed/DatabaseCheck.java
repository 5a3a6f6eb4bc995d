package unnamed;

import com.alravia.dbschema.diagram.model.AbstractUnit;
import com.alravia.dbschema.diagram.model.TreeUnit;
import com.alravia.dbschema.schema.DbUnit;
import com.alravia.dbschema.schema.Schema;
import com.alravia.dbschema.schema.View;

import java.util.Locale;

/** Small questions about model units. */
public final class DatabaseCheck {
    public static final DatabaseCheck INSTANCE = new DatabaseCheck();
    public static final String LOGICAL_DESIGN = "LogicalDesign";

    private DatabaseCheck() {
    }

    /** True for units of a logical design, which has no physical database behind it. */
    public static boolean isLogical(TreeUnit unit) {
        return unit instanceof DbUnit dbUnit && LOGICAL_DESIGN.equalsIgnoreCase(dbUnit.getDbId());
    }

    public static Schema getSchema(Entity entity) {
        return ((CompositeType) entity).getSchema();
    }

    /** True when the unit or one of its columns has a comment. */
    public static boolean isDocumented(CompositeType unit) {
        if (hasComment(unit)) return true;
        for (AbstractUnit column : unit.getAttributes()) if (hasComment(column)) return true;
        return false;
    }

    private static boolean hasComment(AbstractUnit unit) {
        return (unit.getComment() != null && !unit.getComment().isBlank()) || !unit.getCommentTags().isEmpty();
    }

    public static boolean isMaterialized(View view) {
        return view.getScript() != null && view.getScript().toLowerCase(Locale.ROOT).matches("(?s)\\s*create\\s+materialized\\s+view.*");
    }

    /** Views of the catalog schemas the databases keep for themselves. */
    public static boolean isSystemView(View view) {
        String schema = view.getSchema().getName().toLowerCase(Locale.ROOT);
        return schema.equals("information_schema") || schema.equals("pg_catalog") || schema.equals("sys") || schema.equals("mysql") || schema.equals("performance_schema");
    }
}
