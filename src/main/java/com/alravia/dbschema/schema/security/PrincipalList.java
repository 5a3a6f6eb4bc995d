package com.alravia.dbschema.schema.security;

import com.alravia.dbschema.schema.UnitList;

/** The principals of a plan; names are unique ignoring case. */
public class PrincipalList extends UnitList<DbPrincipal> {
    /** The first free name of the form prefix1, prefix2, ... */
    public String proposeName(String prefix) {
        for (int i = 1; ; i++) {
            String name = prefix + i;
            if (isWrongName(name, null)) continue;
            return name;
        }
    }

    /** True when the name is blank, holds a quote, blank or semicolon, or another principal has it (ignoring case). */
    public boolean isWrongName(String name, DbPrincipal except) {
        if (name == null || name.isBlank() || !name.matches("[^\\s'\";`]+")) return true;
        for (DbPrincipal principal : this) if (principal != except && principal.getName().equalsIgnoreCase(name)) return true;
        return false;
    }
}
