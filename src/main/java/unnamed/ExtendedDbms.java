package unnamed;

import com.alravia.dbschema.dbms.Dbms;

import java.util.Properties;

/** A DBMS with the full SQL definition: tables, keys, types, security; without arguments the generic SQL one. */
public class ExtendedDbms extends Dbms {
    public ExtendedDbms() {
        this("Generic", readDefinition("Generic"));
    }

    public ExtendedDbms(String dbId, Properties defs) {
        super(dbId, defs);
    }
}
