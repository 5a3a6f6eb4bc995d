/*
 * Checks SqlStatementSplitter dialect by dialect. The tests cover which terminators end a
 * statement, and which constructs keep semicolons inside one: quotes, comments, PostgreSQL dollar
 * bodies, MariaDB compound blocks and DELIMITER lines, and Oracle slash and GO lines. Returned
 * statements are trimmed and lose their terminator, and statements() also reports start offsets
 * into the original text. Two tests follow the splitter into its callers: DDLParser.splitAndParse,
 * and the SQL editor of ConnectorWorkspace running a file against PostgreSQL and MariaDB databases
 * from TestDatabases.
 */
package unnamed

import com.alravia.dbschema.schema.Project
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Splitting scripts into statements per dialect, and the order rules of statements. */
class SqlSplittingTest {
    private fun split(dialect: String, sql: String) = SqlStatementSplitter(dialect).split(sql)

    @Test
    fun postgresDollarBodiesStayWholeAndTheNextStatementsFollow() {
        // ${'$'} puts literal dollar signs into the raw string; the $$ body holds semicolons, one
        // of them in a comment, and must stay one statement.
        val sql = """
            CREATE FUNCTION touch() RETURNS trigger AS ${'$'}${'$'}
            BEGIN
              NEW.changed := now(); -- a ; in a comment
              RETURN NEW;
            END;
            ${'$'}${'$'} LANGUAGE plpgsql;
            INSERT INTO log VALUES ('a;b');
            DO ${'$'}body${'$'} BEGIN PERFORM 1; END ${'$'}body${'$'};
            SELECT ${'$'}1;
        """.trimIndent()
        // Four statements: the function, the insert whose ';' is quoted, the DO block with a
        // tagged $body$ quote, and SELECT $1, where $1 opens no quote.
        val statements = split("PostgreSQL", sql)
        assertEquals(4, statements.size, statements.toString())
        assertTrue(statements[0].startsWith("CREATE FUNCTION") && statements[0].endsWith("LANGUAGE plpgsql"))
        assertEquals("INSERT INTO log VALUES ('a;b')", statements[1])
        // Returned statements drop their terminating semicolon.
        assertEquals("DO \$body\$ BEGIN PERFORM 1; END \$body\$", statements[2])
    }

    @Test
    fun mariadbProceduresTriggersAndVersionComments() {
        // The procedure body nests IF, CASE, WHILE and an inner BEGIN with their ENDs, and none of
        // them may end it early. BEGIN TRANSACTION opens no block, and the backslash-escaped quote
        // keeps 'it\'s;' in one string.
        val sql = """
            /*!40101 SET NAMES utf8mb4 */;
            -- a comment between statements
            CREATE PROCEDURE add_order(IN c INT)
            BEGIN
              DECLARE n INT;
              IF c > 0 THEN
                SET n = CASE WHEN c > 9 THEN 9 ELSE c END;
              END IF;
              WHILE n > 0 DO SET n = n - 1; END WHILE;
              BEGIN SELECT 1; END;
              INSERT INTO orders (customer_id) VALUES (c);
            END;
            INSERT INTO orders (customer_id) VALUES (1);
            CREATE TRIGGER t BEFORE INSERT ON orders FOR EACH ROW BEGIN SET NEW.total = 0; END;
            GRANT SELECT ON orders TO app;
            BEGIN TRANSACTION;
            DELETE FROM orders WHERE note = 'it\'s;';
        """.trimIndent()
        val statements = split("MariaDb", sql)
        assertEquals(7, statements.size, statements.joinToString("\n----\n"))
        // The version comment is kept as a statement of its own, while the line comment after it
        // is not.
        assertEquals("/*!40101 SET NAMES utf8mb4 */", statements[0])
        assertTrue(statements[1].startsWith("CREATE PROCEDURE") && statements[1].endsWith("VALUES (c);\nEND"))
        assertEquals("INSERT INTO orders (customer_id) VALUES (1)", statements[2])
        assertTrue(statements[3].endsWith("SET NEW.total = 0; END"))
        assertEquals("GRANT SELECT ON orders TO app", statements[4])
        assertEquals("BEGIN TRANSACTION", statements[5])
    }

    @Test
    fun mariadbClientDelimiters() {
        // DELIMITER switches the terminator to //, then to ;; and back, and these lines yield no
        // statements. The custom terminator is stripped with or without a space before it, and the
        // quoted ';;' is only text.
        val sql = "DELIMITER //\nCREATE PROCEDURE p()\nBEGIN\n  SELECT 1;\nEND //\nCREATE TRIGGER t BEFORE INSERT ON a FOR EACH ROW SET NEW.x = 1//\n" +
            "DELIMITER ;;\nCREATE FUNCTION f() RETURNS INT RETURN 1;;\nDELIMITER ;\nSELECT ';;' FROM a;\nSELECT 2;"
        assertEquals(listOf("CREATE PROCEDURE p()\nBEGIN\n  SELECT 1;\nEND", "CREATE TRIGGER t BEFORE INSERT ON a FOR EACH ROW SET NEW.x = 1",
            "CREATE FUNCTION f() RETURNS INT RETURN 1", "SELECT ';;' FROM a", "SELECT 2"), split("MariaDb", sql))
    }

    @Test
    fun offsetsPointAtTheStatementsAlsoInCrlfTextAndSlashOrGoEndBlocks() {
        // With CRLF endings and a leading comment, the starts must still be indexes into the
        // original string.
        val sql = "-- head\r\nCREATE TABLE a (id int);\r\n\r\nCREATE TABLE b (id int);\r\n"
        val starts = SqlStatementSplitter("PostgreSQL").statements(sql).asSequence().map { it.start }.toList()
        assertEquals(listOf(sql.indexOf("CREATE TABLE a"), sql.indexOf("CREATE TABLE b")), starts)

        // A line holding only / ends the PL/SQL block along with its inner semicolons, GO on its
        // own line ends the next statement, and the last one needs no terminator.
        val oracle = "DECLARE\n  v NUMBER;\nBEGIN\n  v := 1;\nEND;\n/\nSELECT 1 FROM dual\nGO\nSELECT 2"
        val statements = split("Oracle", oracle)
        assertEquals(listOf("DECLARE\n  v NUMBER;\nBEGIN\n  v := 1;\nEND", "SELECT 1 FROM dual", "SELECT 2"), statements)
    }

    @Test
    fun dollarQuotesCountOnlyForPostgres() {
        // In MariaDB a lone $$ is no quote, so the semicolon ends the statement.
        assertEquals(3, split("MariaDb", "SELECT '$$';\nSELECT \$\$x;\nSELECT 1;").size)
        // In PostgreSQL the same $$ opens a quote, keeping a;b inside one statement.
        assertEquals(1, split("PostgreSQL", "SELECT \$\$a;b\$\$;").size)
    }

    @Test
    fun parsedScriptsGiveTheModelTheirProcedures() {
        val project = Project("p", "MariaDb")
        val parser = com.alravia.dbschema.sql.parser.DDLParser(project)
        // The project's MariaDb dialect decides the splitting, so the procedure's inner semicolons
        // must not cut it apart.
        parser.splitAndParse("CREATE TABLE t (id int);\nCREATE PROCEDURE p() BEGIN SELECT 1; SELECT 2; END;\nCREATE TABLE u (id int);")
        val schema = project.schemas.first()
        assertTrue(parser.unparsedStatements.isEmpty(), parser.unparsedStatements.toString())
        assertEquals(listOf("p"), schema.procedures.map { it.name })
        assertFalse(schema.getTable("u") == null, "the statement after the procedure is parsed on its own")
    }

    /**
     * A SQL file opened in the editor runs statement by statement: PostgreSQL on the connection chosen
     * for it (a $$ body), MariaDB on the project's connection (a DELIMITER block); the last query fills the grid.
     */
    @Test
    fun aSqlFileRunsInTheSqlPaneStatementByStatement() {
        // The pair of dollar signs is built once, to be put into the raw strings below.
        val dollar = "${'$'}${'$'}"
        // Each script leaves exactly one row, (1, 'row 1'), for its final SELECT.
        val scripts = mapOf(
            TestDatabases.prepare(TestDatabases.postgres()) to """
                CREATE TABLE IF NOT EXISTS pane_item (id integer PRIMARY KEY, name varchar(40));
                CREATE OR REPLACE FUNCTION pane_add(p_id integer) RETURNS integer AS $dollar
                BEGIN
                  INSERT INTO pane_item VALUES (p_id, 'row ' || p_id);
                  RETURN p_id;
                END;
                $dollar LANGUAGE plpgsql;
                DELETE FROM pane_item;
                SELECT pane_add(1);
                SELECT id, name FROM pane_item;""",
            TestDatabases.prepare(TestDatabases.mariadb()) to """
                CREATE TABLE IF NOT EXISTS pane_item (id integer PRIMARY KEY, name varchar(40));
                DROP PROCEDURE IF EXISTS pane_fill;
                DELIMITER //
                CREATE PROCEDURE pane_fill()
                BEGIN
                  DELETE FROM pane_item;
                  INSERT INTO pane_item VALUES (1, 'row 1');
                END //
                DELIMITER ;
                CALL pane_fill();
                SELECT id, name FROM pane_item;""")
        for ((connector, sql) in scripts) {
            // The editor opens files, so the script goes into a temporary .sql file that is
            // deleted when the JVM exits.
            val file = kotlin.io.path.createTempFile(suffix = ".sql").toFile().apply { writeText(sql.trimIndent()); deleteOnExit() }
            val project = Project("pane", connector.dbId)
            // PostgreSQL gets its connector passed to openFile. For MariaDB, null is passed and
            // the connector becomes the project's operativeConnector, so both ways of choosing a
            // connection are run.
            val chosen = if (connector.dbId == "PostgreSQL") connector else null.also { project.operativeConnector = connector }
            val grid = FxTest.run {
                val workspace = ConnectorWorkspace(project, null)
                workspace.openFile(file, chosen, false)
                val editor = workspace.sqlEditors().current()
                (editor.top as javafx.scene.control.ToolBar).items.map { it as javafx.scene.control.Button }.single { it.text == "Run" }.fire()
                editor.lookup(".table-view") as javafx.scene.control.TableView<*>
            }
            // Results appear after Run returns, so emptiness is polled on the FX thread up to 200
            // times at 50 ms, about ten seconds.
            for (i in 1..200) if (FxTest.run { grid.items.isEmpty() }) Thread.sleep(50)
            FxTest.run {
                assertEquals(listOf(listOf("1", "row 1")), grid.items.toList(), connector.dbId)
                // CSS and layout create the cells, so the lookup can find an AutoWidthTableCell
                // showing row 1.
                grid.applyCss()
                grid.layout()
                assertTrue(grid.lookupAll(".table-cell").any { it is AutoWidthTableCell && it.text == "row 1" })
                // Closes every open editor window before the next database's run.
                ConnectorWorkspace.editors().forEach { it.stage.close() }
            }
        }
    }
}
