package unnamed;

import com.alravia.dbschema.dbms.Dbms;

import java.util.Properties;

/** A DBMS whose definition has kind=legacy: only the statements its own file lists. */
public class LegacyDbms extends Dbms {
    public LegacyDbms(String dbId, Properties defs) {
        super(dbId, defs);
    }
}
