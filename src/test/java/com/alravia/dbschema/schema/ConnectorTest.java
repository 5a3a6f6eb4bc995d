/*
 * Tests the connection pooling and the DBMS detection of Connector. The first test registers a
 * JDBC Driver built with java.lang.reflect.Proxy that answers only jdbc:fake: URLs. It returns
 * proxy Connections that log rollback, commit and close into a shared list, so the assertions can
 * read what the connector did to each connection. The second test only sets URLs and DBMS ids and
 * needs no driver.
 */
package com.alravia.dbschema.schema;

import org.junit.jupiter.api.Test;
import unnamed.ConnectorSession;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ConnectorTest {
    @Test
    void closedSessionsLeaveTheirConnectionIdleForTheNextOne() throws Exception {
        List<String> calls = new ArrayList<>();
        // Proxy driver: acceptsURL and connect recognise only the jdbc:fake: prefix, and the
        // Object methods are answered so the driver can be hashed and compared when registered and
        // deregistered.
        Driver driver = (Driver) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Driver.class}, (proxy, method, args) -> switch (method.getName()) {
            case "acceptsURL" -> ((String) args[0]).startsWith("jdbc:fake:");
            case "connect" -> ((String) args[0]).startsWith("jdbc:fake:") ? connection(calls) : null;
            case "getMajorVersion", "getMinorVersion", "hashCode" -> 1;
            case "toString" -> "fake driver";
            case "equals" -> proxy == args[0];
            default -> false;
        });
        // DriverManager is global, hence the finally block that deregisters the driver even when
        // an assertion fails.
        DriverManager.registerDriver(driver);
        try {
            Connector connector = new Connector("local", null);
            connector.setUrl("jdbc:fake:db");
            ConnectorSession first = connector.startEnvoy("one");
            ConnectorSession second = connector.startEnvoy("two");
            assertEquals(2, connector.getActiveEnvoyCount());
            first.close();
            assertEquals(1, connector.getActiveEnvoyCount());
            // Closing a session puts its connection into the idle pool instead of closing it.
            assertEquals(1, connector.getIdleEnvoyCount());
            assertTrue(calls.contains("rollback"), "what the closed session left uncommitted is rolled back");
            // The third session is handed the first session's idle connection, shown by the
            // identical Connection instance.
            assertSame(first.getConnection(), connector.startEnvoy("three").getConnection());
            second.close();
            connector.disconnect();
            assertEquals(0, connector.getIdleEnvoyCount());
            // Trace: session two's connection is idle and gets closed on disconnect, while the
            // connection held by the never-closed third session is not, so exactly one close is
            // logged.
            assertEquals(1, calls.stream().filter("close"::equals).count());
        } finally {
            DriverManager.deregisterDriver(driver);
        }
    }

    @Test
    void theDbmsIsLearnedFromTheJdbcUrl() {
        // With an empty DBMS id the connector learns it from the URL.
        Connector connector = new Connector("c", "");
        connector.setUrl("jdbc:postgresql://localhost/shop");
        connector.learnDbmsIfRequired();
        assertEquals("PostgreSQL", connector.getDbId());
        // Once an id is set, learnDbmsIfRequired keeps it even though the URL names another DBMS.
        connector.setDbId("MariaDb");
        connector.learnDbmsIfRequired();
        assertEquals("MariaDb", connector.getDbId(), "a known DBMS stays");
    }

    /**
     * Proxy connection: isValid reports true, and rollback, commit and close are recorded in
     * calls.
     */
    private static Connection connection(List<String> calls) {
        return (Connection) Proxy.newProxyInstance(ConnectorTest.class.getClassLoader(), new Class<?>[]{Connection.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "isValid" -> {
                    return true;
                }
                case "rollback", "close", "commit" -> calls.add(method.getName());
                default -> {
                }
            }
            // A proxy handler cannot return null for a primitive boolean, so boolean methods get
            // false and the rest get null.
            return method.getReturnType() == boolean.class ? false : null;
        });
    }
}
