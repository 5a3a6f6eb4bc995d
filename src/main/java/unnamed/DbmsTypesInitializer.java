package unnamed;

import com.alravia.dbschema.dbms.DbmsDef;
import com.alravia.dbschema.dbms.DbmsTypes;

import java.util.Properties;

/** Fills the types of a DBMS from the "types" and "type.aliases" lines of its definition. */
public class DbmsTypesInitializer {
    public DbmsTypesInitializer(DbmsTypes types) {
        Properties defs = DbmsDef.readDefinition(types.getDbmsId());
        if (defs == null) return;
        for (String name : defs.getProperty("types", "").split(",")) if (!name.isBlank()) types.add(name.trim());
        for (String alias : defs.getProperty("type.aliases", "").split(",")) {
            int colon = alias.indexOf(':');
            if (colon > 0) types.alias(alias.substring(0, colon).trim(), alias.substring(colon + 1).trim());
        }
    }
}
