/*
 * Commits model changes into live PostgreSQL and MariaDB databases with
 * EditorSyncRoot.implementCommit. Each test connects as the test user and is skipped through
 * assumeTrue when no connection opens. project() parses DDL into a Project and derives foreign
 * keys. EditorSyncRoot compares a project standing for the database with the designed one, and
 * implementCommit runs the resulting ALTER script on the connection. commitJob holds the steps
 * shared by both databases: reset and seed, a commit with one refused statement, a tightening
 * commit, then a round trip in which repeated commits and a generated migration must leave an
 * empty script.
 */
package unnamed

import com.alravia.dbschema.dbms.Dbms
import com.alravia.dbschema.dbms.sync.engine.nodes.EditorSyncRoot
import com.alravia.dbschema.dbms.sync.engine.nodes.SyncPair
import com.alravia.dbschema.dbms.sync.engine.nodes.SyncSide
import com.alravia.dbschema.dbms.sync.engine.nodes.SyncCommitException
import com.alravia.dbschema.schema.Project
import com.alravia.dbschema.sql.parser.DDLParser
import java.sql.Connection
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.DialogPane
import javafx.stage.Window
import java.sql.DriverManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test

/**
 * Committing the model's changes into a live database as an ALTER script (EditorSyncRoot.implementCommit),
 * on the local PostgreSQL and MariaDB (database, user and password `backend_sync`; skipped when unreachable).
 */
class SyncCommitJobTest {
    /**
     * This is the starting state of the database: name may be null, email is 100 wide, and legacy
     * exists.
     */
    private val database = """
        CREATE TABLE customers (id int PRIMARY KEY, name varchar(100), email varchar(100));
        CREATE TABLE orders (id int PRIMARY KEY, customer_id int NOT NULL);
        CREATE TABLE legacy (id int);
    """.trimIndent()
    /**
     * The target model makes name NOT NULL, widens email to 200, adds note, a foreign key and an
     * index, and drops legacy.
     */
    private val model = """
        CREATE TABLE customers (id int PRIMARY KEY, name varchar(100) NOT NULL, email varchar(200));
        CREATE TABLE orders (id int PRIMARY KEY, customer_id int NOT NULL REFERENCES customers (id), note varchar(40));
        CREATE INDEX orders_customer_idx ON orders (customer_id);
    """.trimIndent()

    /**
     * A schema, when given, is created before parsing; generateForeignKeys runs only after the
     * whole script is parsed.
     */
    private fun project(dbId: String, schema: String?, sql: String) = Project(dbId, dbId).also { p ->
        schema?.let { p.createSchema(it) }
        DDLParser(p).apply { splitAndParse(sql); generateForeignKeys() }
    }

    private fun connect(url: String): Connection {
        // A failed connection becomes a skipped test through assumeTrue rather than an error;
        // getOrThrow is reached only on success.
        val c = runCatching { DriverManager.getConnection(url, "backend_sync", "backend_sync") }
        assumeTrue(c.isSuccess) { "not reachable: $url ${c.exceptionOrNull()}" }
        return c.getOrThrow()
    }

    /**
     * JDBC metadata lists the table's column names in their order; a missing table gives an empty
     * list, which the legacy check relies on.
     */
    private fun columns(c: Connection, table: String): List<String> =
        c.metaData.getColumns(null, null, table, null).use { rs -> buildList { while (rs.next()) add(rs.getString("COLUMN_NAME")) } }

    private val items = """
        CREATE TABLE items (id int PRIMARY KEY, label varchar(40) DEFAULT 'unnamed', price numeric(8,2), CONSTRAINT items_price_ck CHECK (price > 0 AND price < 1000));
        CREATE TABLE item_tags (id int PRIMARY KEY, item_id int, CONSTRAINT item_tags_item_fk FOREIGN KEY (item_id) REFERENCES items (id));
        CREATE VIEW cheap AS SELECT id, label FROM items WHERE price < 10;
    """.trimIndent()

    /**
     * `code` holds the database's own routines, triggers and sequences; `drops` removes those
     * first, since they depend on the tables dropped next.
     */
    private fun commitJob(dbId: String, url: String, schema: String?, code: String, drops: List<String>) {
        connect(url).use { c ->
            c.createStatement().use { st ->
                (listOf("DROP VIEW IF EXISTS cheap", "DROP TABLE IF EXISTS item_tags") + drops).forEach { st.execute(it) }
                st.execute("DROP TABLE IF EXISTS orders, customers, legacy, items")
                SqlStatementSplitter(dbId).split(database).forEach { st.execute(it) }
                // The seeded customer has no name, so the commit's NOT NULL change on name must
                // fail.
                st.execute("INSERT INTO customers (id, name) VALUES (1, NULL)")
            }
            val root = EditorSyncRoot(project(dbId, schema, database), project(dbId, schema, model), null, false, null)
            // a customer without a name: the database refuses NOT NULL; the other statements are committed
            val e = assertThrows(SyncCommitException::class.java) { root.implementCommit(ConnectorSession(dbId, c)) }
            assertEquals(1, e.failures.size, e.message)
            assertTrue(e.failures[0].statement.toString().contains("NOT NULL"), e.message)
            assertTrue(columns(c, "orders").contains("note"))
            assertTrue(columns(c, "legacy").isEmpty(), "legacy dropped")

            // Once every customer has a name, the same NOT NULL change can succeed.
            c.createStatement().use { it.execute("UPDATE customers SET name = 'Ann'") }
            c.commit()
            // The only difference between the two projects is NOT NULL on name, so this commit
            // carries just that change.
            EditorSyncRoot(project(dbId, schema, "CREATE TABLE customers (id int PRIMARY KEY, name varchar(100), email varchar(200));"),
                project(dbId, schema, "CREATE TABLE customers (id int PRIMARY KEY, name varchar(100) NOT NULL, email varchar(200));"),
                null, false, null).implementCommit(ConnectorSession(dbId, c))
            // An insert without a name must now fail; the rollback discards it.
            c.createStatement().use { st -> assertThrows(java.sql.SQLException::class.java) { st.execute("INSERT INTO customers (id) VALUES (2)") } }
            c.rollback()

            // a schema comment, tables, a view, a check, code and (PostgreSQL) a sequence, committed once, are read back: the next
            // commit fails on nothing, and once the database's own forms are merged into the model it has nothing to do
            fun read() = Project(dbId, dbId).also { Dbms.get(dbId).loadSchemasAndCatalogs(ConnectorSession(dbId, c), it) }
            val design = project(dbId, schema, items + "\n" + code).also { it.getSchema(schema).comment = "the shop" }
            // The second commit runs against what the first one created and must fail on nothing,
            // since any exception fails the test.
            EditorSyncRoot(read(), design, null, false, null).implementCommit(ConnectorSession(dbId, c))
            EditorSyncRoot(read(), design, null, false, null).implementCommit(ConnectorSession(dbId, c))
            // Merging the database's own forms into the design's side makes the two agree, so the
            // script that follows must be empty.
            SyncPair(design, read()).mergeInto(SyncSide.left, null)
            assertEquals("", EditorSyncRoot(read(), design, null, false, null).generateCommitScript(dbId, null, SyncSide.right).toString().trim())
            // a migration written from an empty folder to the model read from the database replays into that model
            val migration = SyncPair(Project(dbId, dbId), read()).generateCommitScript(dbId, null, SyncSide.right).toString()
            assertEquals("", SyncPair(project(dbId, schema, migration), read()).generateCommitScript(dbId, null, SyncSide.right).toString().trim(), migration)
        }
    }

    /** From the editor window: the connected model's script is shown, confirmed and committed. */
    @Test
    fun commitFromTheEditorWindow() {
        val url = "jdbc:postgresql://127.0.0.1:5432/backend_sync"
        // Autocommit is on for this setup. The schema kept exists only in the database, and the
        // model has nothing for it.
        connect(url).use { c -> c.autoCommit = true; c.createStatement().use { it.execute("DROP TABLE IF EXISTS orders, customers, legacy"); it.execute("CREATE SCHEMA IF NOT EXISTS kept") } }
        val design = project("PostgreSQL", "public", model)
        // The model carries its own connector with the test login, so the workspace connects by
        // itself.
        design.operativeConnector = com.alravia.dbschema.schema.Connector("sync", "PostgreSQL").apply { this.url = url; user = "backend_sync"; setPassword("backend_sync") }
        val workspace = FxTest.run { ConnectorWorkspace(design, null) }
        FxTest.run { workspace.commitIntoDatabase() }
        // Waits up to 300 × 50 ms, about fifteen seconds, for a dialog whose content contains the
        // given text.
        fun pane(text: String): DialogPane {
            for (i in 1..300) {
                FxTest.run { Window.getWindows().mapNotNull { it.scene?.root as? DialogPane }.firstOrNull { it.contentText.orEmpty().contains(text) } }?.let { return it }
                Thread.sleep(50)
            }
            throw AssertionError("no dialog with $text")
        }
        // The confirmation shows the script with schema-qualified names.
        val confirm = pane("CREATE TABLE public.customers")
        // a schema of the database that stands for none of the model's is left alone
        assertTrue("kept" !in confirm.contentText, confirm.contentText)
        FxTest.run { (confirm.lookupButton(ButtonType.OK) as Button).fire() }
        val done = pane("committed into the database")
        // The committed orders has its columns in model order, note last; the extra schema is
        // dropped afterwards.
        connect(url).use { c -> assertEquals(listOf("id", "customer_id", "note"), columns(c, "orders")); c.createStatement().use { it.execute("DROP SCHEMA kept") } }
        FxTest.run { (done.lookupButton(ButtonType.OK) as Button).fire(); workspace.stage.close() }
    }

    /** Read types take the definition's names, a length only where the type takes one (not `text`), and `serial` no DEFAULT nextval: the read table is created again as read, and matches its DDL. */
    @Test
    fun reverseEngineeredTypesGiveValidDdl() {
        // The table mixes serial, text, char(3), varchar without a length and bit(3).
        val ddl = "CREATE TABLE notes (id serial PRIMARY KEY, body text, code char(3), label varchar, flag bit(3), n int)"
        connect("jdbc:postgresql://127.0.0.1:5432/backend_sync").use { c ->
            c.autoCommit = true
            c.createStatement().use { it.execute("DROP TABLE IF EXISTS notes"); it.execute(ddl) }
            // The whole database is read and only public.notes is kept.
            val read = Project("db", "PostgreSQL").also { Dbms.get("PostgreSQL").loadSchemasAndCatalogs(ConnectorSession("PostgreSQL", c), it) }.getSchema("public").getTable("notes")
            val create = Dbms.get("PostgreSQL").createStatements(read).joinToString(";\n")
            assertTrue("body text," in create && "code char(3)" in create && "label varchar," in create && "flag bit(3)" in create && "nextval" !in create, create)
            // The table is dropped and created again from the generated DDL, which has to run
            // without error.
            c.createStatement().use { it.execute("DROP TABLE notes"); it.execute(create) }
            val model = project("PostgreSQL", null, ddl).getSchema("public").getTable("notes")
            // The table as read and the table parsed from the original DDL must differ in nothing.
            assertEquals("", SyncPair(read, model).generateCommitScript("PostgreSQL", null, SyncSide.right).toString().trim())
            c.createStatement().use { it.execute("DROP TABLE notes") }
        }
    }

    /**
     * On PostgreSQL the function is dropped with CASCADE, which also removes the trigger on items,
     * and the sequence is dropped before reseeding.
     */
    @Test
    fun postgresql() = commitJob("PostgreSQL", "jdbc:postgresql://127.0.0.1:5432/backend_sync", "public", """
        CREATE SEQUENCE ticket_seq START WITH 100 INCREMENT BY 10;
        CREATE FUNCTION touch() RETURNS trigger AS $$ BEGIN RETURN NEW; END $$ LANGUAGE plpgsql;
        CREATE TRIGGER items_touch BEFORE UPDATE ON public.items FOR EACH ROW EXECUTE FUNCTION touch();
    """.trimIndent(), listOf("DROP FUNCTION IF EXISTS touch CASCADE", "DROP SEQUENCE IF EXISTS ticket_seq"))

    /**
     * On MariaDB the schema is named after the database the URL connects to.
     */
    @Test
    fun mariadb() = commitJob("MariaDb", "jdbc:mariadb://127.0.0.1:3306/backend_sync", "backend_sync", """
        CREATE FUNCTION item_count() RETURNS int READS SQL DATA RETURN (SELECT COUNT(*) FROM items);
        CREATE TRIGGER items_touch BEFORE UPDATE ON items FOR EACH ROW SET NEW.label = UPPER(NEW.label);
    """.trimIndent(), listOf("DROP FUNCTION IF EXISTS item_count"))
}
