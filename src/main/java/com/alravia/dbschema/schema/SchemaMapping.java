package com.alravia.dbschema.schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Which local schema of a project stands for each remote schema (name with catalog). An unmapped
 * remote schema stands for the local schema of the same name.
 */
public class SchemaMapping {
    private final Map<String, String> localNames = new HashMap<>();
    private final List<Schema> remoteSchemas = new ArrayList<>();

    public void setRemoteSchemas(List<Schema> schemas) {
        remoteSchemas.clear();
        remoteSchemas.addAll(schemas);
    }

    public List<Schema> getRemoteSchemas() { return remoteSchemas; }

    /** The mapped remote names (lower case) with their local schema names. */
    public Map<String, String> getLocalNames() { return localNames; }

    public void map(String remoteNameWithCatalog, String localNameWithCatalog) {
        localNames.put(remoteNameWithCatalog.toLowerCase(Locale.ROOT), localNameWithCatalog);
    }

    public Schema getLocalSchema(Project project, String remoteNameWithCatalog) {
        String local = localNames.getOrDefault(remoteNameWithCatalog.toLowerCase(Locale.ROOT), remoteNameWithCatalog);
        for (Schema schema : project.getSchemas()) if (schema.getNameWithCatalog().equalsIgnoreCase(local)) return schema;
        return null;
    }

    public boolean isRemoteSchemaMapped(Project project, Schema remote) {
        return getLocalSchema(project, remote.getNameWithCatalog()) != null;
    }

    /** True when some remote schema has no local schema, so the user must pick one. */
    public boolean needEdit(Project project) {
        for (Schema remote : remoteSchemas) if (!isRemoteSchemaMapped(project, remote)) return true;
        return false;
    }
}
