package com.alravia.dbschema.schema;

import com.alravia.dbschema.dbms.Dbms;
import unnamed.ConnectorSession;
import unnamed.Environment;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A saved database connection: where and how to connect, how it is shown, and the schema mapping
 * of its database. Sessions ("envoys") are JDBC connections; a closed session's connection stays
 * idle in the connector for the next session until disconnect().
 */
public class Connector {
    private String name;
    private String dbId;
    private String url;
    private String user;
    private String password;
    private boolean visibleInMenu = true;
    private boolean sshEnable;
    private boolean readOnly;
    private Environment environment = Environment.Normal;
    private SchemaMapping mapping = new SchemaMapping();
    private final List<Connection> active = new ArrayList<>();
    private final List<Connection> idle = new ArrayList<>();

    public Connector(String name, String dbId) {
        this.name = name;
        this.dbId = dbId;
    }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getDbId() { return dbId; }

    public void setDbId(String dbId) { this.dbId = dbId; }

    public String getUrl() { return url; }

    public void setUrl(String url) { this.url = url; }

    public String getUser() { return user; }

    public void setUser(String user) { this.user = user; }

    public void setPassword(String password) { this.password = password; }

    public boolean isVisibleInMenu() { return visibleInMenu; }

    public void setVisibleInMenu(boolean visibleInMenu) { this.visibleInMenu = visibleInMenu; }

    public boolean isSshEnable() { return sshEnable; }

    public void setSshEnable(boolean sshEnable) { this.sshEnable = sshEnable; }

    public boolean isReadOnly() { return readOnly; }

    /** Returns whether the value changed. */
    public boolean setReadOnly(boolean readOnly) {
        boolean changed = this.readOnly != readOnly;
        this.readOnly = readOnly;
        return changed;
    }

    public Environment getEnvironment() { return environment; }

    /** Returns whether the value changed. */
    public boolean setEnvironment(Environment environment) {
        boolean changed = this.environment != environment;
        this.environment = environment;
        return changed;
    }

    public SchemaMapping getMapping() { return mapping; }

    public void setMapping(SchemaMapping mapping) { this.mapping = mapping; }

    /** True while the connection lacks the URL it needs. */
    public boolean needsEdit() { return url == null || url.isBlank(); }

    /** Takes the DBMS from the JDBC URL (jdbc:&lt;name&gt;:...) when the connector has none or an unknown one. */
    public void learnDbmsIfRequired() {
        if (dbId != null && !dbId.isBlank() && known(dbId)) return;
        if (url != null && url.startsWith("jdbc:")) {
            String subprotocol = url.substring(5, Math.max(5, url.indexOf(':', 5)));
            if (known(subprotocol)) dbId = Dbms.get(subprotocol).getDbId();
        }
    }

    private static boolean known(String name) {
        try {
            Dbms.get(name);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Opens a session, on an idle connection when one is still valid; closing the session makes its connection idle again. */
    public synchronized ConnectorSession startEnvoy(String purpose) throws SQLException {
        Connection connection = null;
        while (connection == null && !idle.isEmpty()) {
            Connection candidate = idle.remove(idle.size() - 1);
            if (candidate.isValid(2)) connection = candidate;
            else candidate.close();
        }
        if (connection == null) connection = DriverManager.getConnection(url, user, password);
        active.add(connection);
        return new ConnectorSession(dbId, connection, this::release);
    }

    private synchronized void release(Connection connection) {
        active.removeIf(open -> open == connection);
        idle.add(connection);
    }

    /** Closes the idle connections; sessions still open keep theirs. */
    public synchronized void disconnect() throws SQLException {
        for (Connection connection : idle) connection.close();
        idle.clear();
    }

    public synchronized int getActiveEnvoyCount() { return active.size(); }

    public synchronized int getIdleEnvoyCount() { return idle.size(); }

    public String getStatusString() {
        int activeCount = getActiveEnvoyCount(), idleCount = getIdleEnvoyCount();
        return activeCount + idleCount == 0 ? "Not connected" : "Connected";
    }

    @Override
    public String toString() { return name; }
}
