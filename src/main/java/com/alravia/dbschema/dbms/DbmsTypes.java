package com.alravia.dbschema.dbms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The column type names of one DBMS and the other spellings that stand for them. */
public class DbmsTypes {
    public static final Map<String, DbmsTypes> instances = new HashMap<>();
    private final String dbmsId;
    private final List<String> names = new ArrayList<>();
    private final Map<String, String> aliases = new HashMap<>();

    public DbmsTypes(String dbmsId) {
        this.dbmsId = dbmsId;
    }

    public String getDbmsId() { return dbmsId; }

    public void add(String name) { names.add(name); }

    public void alias(String spelling, String name) { aliases.put(spelling.toLowerCase(Locale.ROOT), name); }

    public List<String> getNames() { return names; }

    /** The type name as the DBMS lists it: an alias is replaced, a listed name takes the listed case. */
    public String normalize(String type) {
        String lower = type.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
        String alias = aliases.get(lower);
        if (alias != null) return alias;
        for (String name : names) if (name.equalsIgnoreCase(lower)) return name;
        return type.trim();
    }
}
