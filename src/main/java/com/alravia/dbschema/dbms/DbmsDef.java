package com.alravia.dbschema.dbms;

import kotlin.text.Regex;
import unnamed.AppPaths;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * The definition of one DBMS, read from the data file dbms/&lt;id&gt;.properties on the class path
 * (a file may name another one under "extends" for the keys it lacks). Settings the user changes
 * are kept in dbms/&lt;id&gt;.properties under the settings folder.
 */
public class DbmsDef {
    /** A placeholder left in a template, e.g. &lt;table_name&gt;. */
    public static final Regex placeholderPattern = new Regex("<[a-z][a-z0-9_]*>");

    protected final String dbId;
    private final Properties defs;
    public final Settings root;
    public final Setting defaultUrlParam, defaultUrlParam2, defaultUrlParam3, defaultUrlParam4, defaultUrlParam5;
    public final Setting securitySystemPrincipals;
    public final Setting driverVersionToIgnore;

    protected DbmsDef(String dbId, Properties defs) {
        this.dbId = dbId;
        this.defs = defs;
        this.root = new Settings(AppPaths.INSTANCE.settingsFolder().resolve("dbms").resolve(dbId + ".properties"));
        defaultUrlParam = new Setting("defaultUrlParam");
        defaultUrlParam2 = new Setting("defaultUrlParam2");
        defaultUrlParam3 = new Setting("defaultUrlParam3");
        defaultUrlParam4 = new Setting("defaultUrlParam4");
        defaultUrlParam5 = new Setting("defaultUrlParam5");
        securitySystemPrincipals = new Setting("security.systemPrincipals");
        driverVersionToIgnore = new Setting("driverVersionToIgnore");
    }

    public String getDbId() { return dbId; }

    /** The defined value of a key; null when missing or blank (a blank value undoes an extended one). */
    public String def(String key) {
        String value = defs.getProperty(key);
        return value == null || value.isBlank() ? null : value;
    }

    public String def(String key, String fallback) {
        String value = def(key);
        return value == null ? fallback : value;
    }

    /** Reads the data file of the id with the files it extends; null when there is none. */
    public static Properties readDefinition(String dbId) {
        Properties properties = null;
        for (String id = dbId; id != null; ) {
            Properties file = readResource("dbms/" + id + ".properties");
            if (file == null) return properties;
            if (properties == null) properties = file;
            else for (String key : file.stringPropertyNames()) properties.putIfAbsent(key, file.getProperty(key));
            id = file.getProperty("extends");
            properties.remove("extends");
        }
        return properties;
    }

    static Properties readResource(String name) {
        try (InputStream in = DbmsDef.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) return null;
            Properties properties = new Properties();
            try (Reader reader = new java.io.InputStreamReader(in, StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
            return properties;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The user's changes of the settings of this DBMS. */
    public static class Settings {
        private final Path file;
        private final Properties values = new Properties();

        Settings(Path file) {
            this.file = file;
            if (Files.isRegularFile(file)) {
                try (Reader reader = Files.newBufferedReader(file)) {
                    values.load(reader);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }

        public void save() {
            try {
                Files.createDirectories(file.getParent());
                try (Writer writer = Files.newBufferedWriter(file)) {
                    values.store(writer, null);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** One setting: the user's value when set, else the defined one. */
    public class Setting {
        private final String key;

        Setting(String key) { this.key = key; }

        public String value() {
            String value = root.values.getProperty(key);
            return value != null ? value : def(key);
        }

        public void set(String value) {
            if (value == null) root.values.remove(key);
            else root.values.setProperty(key, value);
        }
    }
}
