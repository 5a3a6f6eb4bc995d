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
 * own, the user, and how the connection is shown. Sessions ("envoys") are JDBC connections; a
 * closed session's connection stays idle in the connector for the next session until disconnect().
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
    private SchemaMapping mapping = new SchemaMapping();
    private final List<Connection> active = new ArrayList<>();
    private final List<Connection> idle = new ArrayList<>();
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

    public void setUrl(String url) { setCustomUrl(url); }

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

    /** Takes the DBMS from the JDBC URL (jdbc:&lt;name&gt;:...) when the connector has none or an unknown one. */
    public void learnDbmsIfRequired() {
        if (knownDbms()) return;
        String url = getUrl();
        if (url.startsWith("jdbc:")) {
            String subprotocol = url.substring(5, Math.max(5, url.indexOf(':', 5)));
            try {
                dbId = Dbms.get(subprotocol).getDbId();
            } catch (RuntimeException e) {
                // not a DBMS this program knows: the id stays
            }
        }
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
     * Opens a session, on an idle connection when one is still valid, else a new one: with the
     * driver jars installed for the DBMS (the folder of the DBMS id under the drivers folder) when
     * there are any, else with a driver on the class path. Closing the session makes its connection
     * idle again.
     */
    public synchronized ConnectorSession startEnvoy(String purpose) throws SQLException {
        Connection connection = null;
        while (connection == null && !idle.isEmpty()) {
            Connection candidate = idle.remove(idle.size() - 1);
            if (candidate.isValid(2)) connection = candidate;
            else candidate.close();
        }
        if (connection == null) connection = connect();
        active.add(connection);
        return new ConnectorSession(dbId, connection, this::release);
    }

    private Connection connect() throws SQLException {
        Properties info = new Properties();
        if (user != null && !user.isEmpty()) info.setProperty("user", user);
        if (password != null && !password.isEmpty()) info.setProperty("password", password);
        Connection connection;
        try {
            Driver driver = installedDriver(getUrl());
            connection = driver != null ? driver.connect(getUrl(), info) : DriverManager.getConnection(getUrl(), info);
            if (connection == null) throw new SQLException("No JDBC driver for " + getUrl());
        } catch (SQLException e) {
            lastError = e.getLocalizedMessage();
            throw e;
        }
        lastError = null;
        if (readOnly) connection.setReadOnly(true);
        return connection;
    }

    private Driver installedDriver(String url) throws SQLException {
        if (dbId == null || dbId.isBlank()) return null;
        Path folder = AppPaths.INSTANCE.installDir().resolve(dbId);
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

    private synchronized void release(Connection connection) {
        active.removeIf(open -> open == connection);
        idle.add(connection);
    }

    /** Closes the idle connections; sessions still open keep theirs. */
    public synchronized void disconnect() {
        for (Connection connection : idle) {
            try {
                connection.close();
            } catch (SQLException e) {
                lastError = e.getLocalizedMessage();
            }
        }
        idle.clear();
    }

    public synchronized int getActiveEnvoyCount() { return active.size(); }

    public synchronized int getIdleEnvoyCount() { return idle.size(); }

    /** "Connected" while a session or an idle connection is open, the last error after a failed connect, else "Not connected". */
    public synchronized String getStatusString() {
        if (!active.isEmpty() || !idle.isEmpty()) return "Connected";
        return lastError != null ? "Failed: " + lastError : "Not connected";
    }

    public void setMapping(SchemaMapping mapping) { this.mapping = mapping; }

    @Override
    public String toString() { return name; }
}
