/*
 * Connects to real databases from TestDatabases through ConnectTask and checks the
 * reverse-engineered project: schema names, the three test tables with their columns, keys,
 * indexes and foreign keys, and the state of the connector afterwards. connect runs the task on
 * the test thread and unwraps its ExecutionException, so tests see the SQLException the connection
 * raised. Other tests cover the advice given for a wrong password or port, and saving connectors
 * through ConnectorManager.
 */
package unnamed

import com.alravia.dbschema.schema.Connector
import com.alravia.dbschema.schema.ConnectorManager
import com.alravia.dbschema.schema.IndexType
import com.alravia.dbschema.schema.Project
import com.alravia.dbschema.schema.Schema
import java.sql.SQLException
import javafx.scene.Scene
import javafx.scene.layout.Pane
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ConnectJobTest {
    /**
     * Built lazily on the FX thread, because JavaFX requires a Scene to be constructed there.
     */
    private val scene by lazy { FxTest.run { Scene(Pane()) } }

    private fun connect(connector: Connector): Project {
        val task = ConnectTask(scene, DialogHelper(ConnectJobTest::class, this), Project(connector.dbId, connector.dbId), connector)
        // run executes the task on this thread, so get returns at once with the project or the
        // failure.
        task.run()
        try {
            return task.get()
        } catch (e: java.util.concurrent.ExecutionException) {
            // Rethrows the task's own failure so assertThrows<SQLException> can match it.
            throw e.cause!!
        }
    }

    /** Reverse engineering of the test schema: keys with their column order, the unique key, the index, the foreign keys. */
    private fun assertTestSchema(schema: Schema) {
        val customer = schema.getTable("customer")
        val orders = schema.getTable("orders")
        val line = schema.getTable("order_line")
        // Columns keep their declared order.
        assertEquals(listOf("id", "name", "email"), customer.attributes.map { it.name })
        assertTrue(customer.getAttribute("name").isMandatory)
        assertEquals("varchar(80)", customer.getAttribute("name").getTypeString(ColumnTypeFormat.ddl))
        // total keeps a length of 10 and 2 decimals.
        assertEquals(Pair(10, 2), orders.getAttribute("total").let { it.length to it.decimal })
        // The composite key lists its columns in key order, order_id then line_no, not
        // alphabetically.
        assertEquals(listOf("order_id", "line_no"), line.primaryKey.columns.map { it.name })
        assertEquals(listOf("email"), customer.getIndex("uq_customer_email").columns.map { it.name })
        assertEquals(IndexType.UNIQUE_KEY, customer.getIndex("uq_customer_email").type)
        assertEquals(IndexType.NORMAL, orders.getIndex("ix_orders_customer").type)
        val fk = orders.foreignKeys.single()
        assertEquals("fk_orders_customer", fk.name)
        assertEquals(customer, fk.targetEntity)
        assertEquals(listOf("customer_id") to listOf("id"), fk.sourceAttributes.map { it.name } to fk.targetAttributes.map { it.name })
        assertEquals(ReferenceAction.cascade, fk.deleteAction)
        // The order_line foreign key may report either noAction or restrict.
        assertTrue(line.foreignKeys.single().deleteAction in setOf(ReferenceAction.noAction, ReferenceAction.restrict))
        assertTrue(customer.getAttribute("id").hasMarker(64) && orders.getAttribute("customer_id").hasMarker(32))
    }

    @Test
    fun `connect to PostgreSQL reads schemas, tables, keys and indexes, the session stays idle`() {
        val connector = TestDatabases.prepare(TestDatabases.postgres())
        val project = connect(connector)
        // PostgreSQL yields only the public schema.
        assertEquals(listOf("public"), project.schemas.map { it.name })
        assertTestSchema(project.getSchema("public"))
        // After reading, one session sits idle and none is active.
        assertEquals(1 to 0, connector.idleEnvoyCount to connector.activeEnvoyCount)
        connector.disconnect()
        assertEquals("Not connected", connector.statusString)
    }

    @Test
    fun `connect to MariaDB with the driver installed in the drivers folder`() {
        val connector = TestDatabases.prepare(TestDatabases.mariadb())
        // The driver jar is placed in the drivers folder before connecting.
        TestDatabases.installDriverJar("MariaDb", "mariadb-java-client")
        val project = connect(connector)
        // The only schema read carries the test user's name.
        assertEquals(listOf(TestDatabases.USER), project.schemas.map { it.name })
        val schema = project.getSchema(TestDatabases.USER)
        assertTestSchema(schema)
        connector.disconnect()
    }

    @Test
    fun `a wrong password or host fails with the DBMS advice`() {
        val wrongPassword = TestDatabases.prepare(TestDatabases.mariadb()).apply { password = "wrong" }
        val e = assertThrows<SQLException> { connect(wrongPassword) }
        // The message carries advice for the user, not only the driver's text.
        assertTrue(e.message!!.contains("refused the user or the password"), e.message)
        assertTrue(wrongPassword.statusString.startsWith("Failed"))
        // With the port set to 1 the connect fails with the could-not-be-reached advice.
        val wrongPort = TestDatabases.prepare(TestDatabases.postgres()).apply { port = "1" }
        val e2 = assertThrows<SQLException> { connect(wrongPort) }
        assertTrue(e2.message!!.contains("could not be reached"), e2.message)
    }

    @Test
    fun `saved connections round trip through the settings file`() {
        // uniqueName keeps the saved name from clashing with an existing connection.
        val saved = TestDatabases.postgres().apply { name = ConnectorManager.uniqueName("round trip"); setEnvironment(Environment.Production); setReadOnly(true); isVisibleInMenu = false }
        ConnectorManager.add(saved)
        // reload reads the settings file again, so the connector found next comes from disk and
        // not from memory.
        ConnectorManager.reload()
        val read = ConnectorManager.all().single { it.name == saved.name }
        assertEquals(listOf(saved.url, saved.user, saved.password, "Production", "true", "false"),
            listOf(read.url, read.user, read.password, read.environment.name, read.isReadOnly.toString(), read.isVisibleInMenu.toString()))
        // Although it was built from TestDatabases.postgres, getConnectors for PostgreSQL does not
        // list it.
        assertTrue(ConnectorManager.getConnectors("PostgreSQL").none { it.name == saved.name })
        ConnectorManager.remove(read)
        ConnectorManager.reload()
        assertTrue(ConnectorManager.all().none { it.name == saved.name })
    }
}
