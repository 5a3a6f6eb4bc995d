package com.alravia.dbschema.schema;

import com.alravia.dbschema.dbms.Dbms;
import unnamed.AppPaths;
import unnamed.ConnectorSession;
import unnamed.Environment;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.stream.Stream;

/**
 * A saved database connection: the DBMS, the URL parameters (host, port, database) or a URL of its
 * own, the user, and how the connection is shown. Its open JDBC sessions are its envoys: active
 * while a task uses them, idle while kept open for later use.
 */
public class Connector {
    private String name;
    private String dbId;
    private String host = "localhost";
    private String port;
    private String database = "";
    private String user = "";
    private String password = "";
    private String customUrl;
    private boolean visibleInMenu = true;
    private Environment environment = Environment.Normal;
    private boolean sshEnable;
    private boolean readOnly;
    private final SchemaMapping mapping = new SchemaMapping();
    private final List<Envoy> envoys = new ArrayList<>();
    private String lastError;

    public Connector(String name, String dbId) {
        this.name = name;
        this.dbId = dbId;
    }

    /** A copy with the same settings and no envoys. */
    public Connector copy(String newName) {
        Connector copy = new Connector(newName, dbId);
        copy.host = host;
        copy.port = port;
        copy.database = database;
        copy.user = user;
        copy.password = password;
        copy.customUrl = customUrl;
        copy.visibleInMenu = visibleInMenu;
        copy.environment = environment;
        copy.sshEnable = sshEnable;
        copy.readOnly = readOnly;
        return copy;
    }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getDbId() { return dbId; }

    public void setDbId(String dbId) { this.dbId = dbId; }

    public String getHost() { return host; }

    public void setHost(String host) { this.host = host; }

    /** The port; the DBMS's default port when none was set. */
    public String getPort() {
        if (port != null && !port.isBlank()) return port;
        return knownDbms() ? Dbms.get(dbId).defaultUrlParam.value() : null;
    }

    public void setPort(String port) { this.port = port; }

    public String getDatabase() { return database; }

    public void setDatabase(String database) { this.database = database; }

    public String getUser() { return user; }

    public void setUser(String user) { this.user = user; }

    public String getPassword() { return password; }

    public void setPassword(String password) { this.password = password; }

    public String getCustomUrl() { return customUrl; }

    /** A URL of its own; null or blank builds the URL from the DBMS's template. */
    public void setCustomUrl(String customUrl) { this.customUrl = customUrl == null || customUrl.isBlank() ? null : customUrl; }

    /** The JDBC URL: the custom one, else the DBMS's template with host, port and database; "" when neither exists. */
    public String getUrl() {
        if (customUrl != null) return customUrl;
        String template = knownDbms() ? Dbms.get(dbId).def("url") : null;
        if (template == null) return "";
        return template.replace("${host}", host == null ? "" : host).replace("${port}", nonNull(getPort())).replace("${db}", nonNull(database));
    }

    private static String nonNull(String text) { return text == null ? "" : text; }

    private boolean knownDbms() {
        try {
            return dbId != null && Dbms.get(dbId) != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** True while the connection lacks what it needs to connect: a known DBMS, a URL, a host and a database. */
    public boolean needsEdit() {
        if (customUrl != null) return false;
        return !knownDbms() || getUrl().isEmpty() || host == null || host.isBlank() || database == null || database.isBlank();
    }

    /** Takes the DBMS from the URL when the connector names none (or an unknown one). */
    public void learnDbmsIfRequired() {
        if (knownDbms()) return;
        String url = getUrl();
        for (String id : Dbms.getNames("Generic")) {
            String template = Dbms.get(id).def("url");
            if (template != null && url.startsWith(template.substring(0, template.indexOf("${")))) {
                dbId = id;
                return;
            }
        }
        dbId = "Generic";
    }

    public boolean isVisibleInMenu() { return visibleInMenu; }

    public void setVisibleInMenu(boolean visibleInMenu) { this.visibleInMenu = visibleInMenu; }

    public Environment getEnvironment() { return environment; }

    /** Returns true when the value changed. */
    public boolean setEnvironment(Environment environment) {
        boolean changed = this.environment != environment;
        this.environment = environment;
        return changed;
    }

    public boolean isSshEnable() { return sshEnable; }

    public void setSshEnable(boolean sshEnable) { this.sshEnable = sshEnable; }

    public boolean isReadOnly() { return readOnly; }

    /** Returns true when the value changed. */
    public boolean setReadOnly(boolean readOnly) {
        boolean changed = this.readOnly != readOnly;
        this.readOnly = readOnly;
        return changed;
    }

    public SchemaMapping getMapping() { return mapping; }

    // ---- envoys

    /**
     * Opens a JDBC session: with the driver jars installed for the DBMS (the folder of the DBMS id
     * under the drivers folder) when there are any, else with a driver on the class path.
     */
    public ConnectorSession startEnvoy(String envoyName) throws SQLException {
        Properties info = new Properties();
        if (user != null && !user.isEmpty()) info.setProperty("user", user);
        if (password != null && !password.isEmpty()) info.setProperty("password", password);
        Connection connection;
        try {
            Driver driver = installedDriver(getUrl());
            connection = driver != null ? driver.connect(getUrl(), info) : DriverManager.getConnection(getUrl(), info);
            if (connection == null) throw new SQLException("No JDBC driver for " + getUrl());
        } catch (SQLException e) {
            synchronized (envoys) { lastError = e.getLocalizedMessage(); }
            throw e;
        }
        if (readOnly) connection.setReadOnly(true);
        Envoy envoy = new Envoy(envoyName, connection);
        synchronized (envoys) {
            envoys.add(envoy);
            lastError = null;
        }
        return envoy;
    }

    private Driver installedDriver(String url) throws SQLException {
        Path folder = AppPaths.INSTANCE.installDir().resolve(dbId == null ? "" : dbId);
        if (!Files.isDirectory(folder)) return null;
        List<URL> jars = new ArrayList<>();
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".jar")).sorted().toList()) jars.add(file.toUri().toURL());
        } catch (MalformedURLException e) {
            throw new SQLException(e);
        } catch (IOException e) {
            throw new SQLException("Cannot read the driver folder " + folder, e);
        }
        if (jars.isEmpty()) return null;
        ClassLoader loader = new URLClassLoader(jars.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
        for (Driver driver : ServiceLoader.load(Driver.class, loader)) if (driver.acceptsURL(url)) return driver;
        return null;
    }

    /** Marks the session idle: kept open, no task uses it. */
    public void release(ConnectorSession session) {
        if (session instanceof Envoy envoy) envoy.idle = true;
    }

    /** Closes every envoy. */
    public void disconnect() {
        List<Envoy> open;
        synchronized (envoys) { open = new ArrayList<>(envoys); }
        for (Envoy envoy : open) {
            try {
                envoy.close();
            } catch (SQLException e) {
                synchronized (envoys) { lastError = e.getLocalizedMessage(); }
            }
        }
    }

    public int getActiveEnvoyCount() {
        synchronized (envoys) { return (int) envoys.stream().filter(e -> !e.idle).count(); }
    }

    public int getIdleEnvoyCount() {
        synchronized (envoys) { return (int) envoys.stream().filter(e -> e.idle).count(); }
    }

    /** "Connected" while an envoy is open, the last error after a failed connect, else "Not connected". */
    public String getStatusString() {
        synchronized (envoys) {
            if (!envoys.isEmpty()) return "Connected";
            return lastError != null ? "Failed: " + lastError : "Not connected";
        }
    }

    @Override
    public String toString() { return name; }

    /** A session of this connector; closing it removes it from the connector. */
    private class Envoy extends ConnectorSession {
        private final String envoyName;
        private volatile boolean idle;

        Envoy(String envoyName, Connection connection) throws SQLException {
            super(dbId, connection);
            this.envoyName = envoyName;
        }

        @Override
        public void close() throws SQLException {
            synchronized (envoys) { envoys.remove(this); }
            super.close();
        }

        @Override
        public String toString() { return envoyName; }
    }
}
