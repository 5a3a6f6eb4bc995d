package unnamed

import com.alravia.dbschema.schema.Connector
import java.nio.file.Files
import java.nio.file.Path
import java.sql.DriverManager
import org.junit.jupiter.api.Assumptions.assumeTrue

/**
 * The local test databases (see README): PostgreSQL and MariaDB on loopback, user, password and
 * database `backend_test`. [prepare] skips the calling test when the server cannot be reached, and
 * otherwise creates the small schema: customer, orders (FK with ON DELETE CASCADE, an index) and
 * order_line (composite primary key, FK).
 */
object TestDatabases {
    const val USER = "backend_test"

    fun postgres() = Connector("pg", "PostgreSQL").apply { host = "127.0.0.1"; database = USER; user = USER; password = USER }

    fun mariadb() = Connector("maria", "MariaDb").apply { host = "127.0.0.1"; database = USER; user = USER; password = USER }

    private val schema = listOf(
        "DROP TABLE IF EXISTS order_line, orders, customer CASCADE",
        "CREATE TABLE customer (id integer PRIMARY KEY, name varchar(80) NOT NULL, email varchar(120), CONSTRAINT uq_customer_email UNIQUE (email))",
        "CREATE TABLE orders (id integer PRIMARY KEY, customer_id integer NOT NULL, total numeric(10,2), " +
            "CONSTRAINT fk_orders_customer FOREIGN KEY (customer_id) REFERENCES customer (id) ON DELETE CASCADE)",
        "CREATE INDEX ix_orders_customer ON orders (customer_id)",
        "CREATE TABLE order_line (order_id integer NOT NULL, line_no integer NOT NULL, product varchar(40), " +
            "PRIMARY KEY (order_id, line_no), CONSTRAINT fk_line_order FOREIGN KEY (order_id) REFERENCES orders (id))",
    )

    private val prepared = mutableSetOf<String>()

    fun prepare(connector: Connector): Connector {
        val reachable = runCatching {
            DriverManager.getConnection(connector.url, USER, USER).use { c ->
                if (prepared.add(connector.dbId)) c.createStatement().use { st -> schema.forEach { st.execute(it) } }
            }
        }
        assumeTrue(reachable.isSuccess) { "${connector.dbId} not reachable at ${connector.url}: ${reachable.exceptionOrNull()}" }
        return connector
    }

    /** Installs the driver jar of the class path whose name starts with [artifact] as the drivers area would. */
    fun installDriverJar(dbId: String, artifact: String) {
        val jar = System.getProperty("java.class.path").split(java.io.File.pathSeparator).map { Path.of(it) }
            .first { it.fileName.toString().startsWith(artifact) }
        val folder = AppPaths.installDir().resolve(dbId)
        Files.createDirectories(folder)
        Files.copy(jar, folder.resolve(jar.fileName), java.nio.file.StandardCopyOption.REPLACE_EXISTING)
    }
}
