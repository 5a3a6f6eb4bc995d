/*
 * Tests comparing two projects through SyncPair: each test builds projects from DDL text, pairs
 * them, and checks the diff count, the generated commit script for PostgreSQL or MariaDB, or the
 * outcome of merging one side into the other. With the model on the left and the database on the
 * right, the script for the left side holds the statements that bring the database to the model.
 * Further cases cover schema mapping, diff filters, DBMS lookup by name, user types, principals
 * and grants, and a commit run through a fake JDBC connection whose statement refuses chosen SQL.
 */
package com.alravia.dbschema.dbms.sync;

import com.alravia.dbschema.dbms.Dbms;
import com.alravia.dbschema.dbms.sync.engine.nodes.EditorSyncRoot;
import com.alravia.dbschema.dbms.sync.engine.nodes.SyncAction;
import com.alravia.dbschema.dbms.sync.engine.nodes.SyncCommitException;
import com.alravia.dbschema.dbms.sync.engine.nodes.SyncPair;
import com.alravia.dbschema.dbms.sync.engine.nodes.SyncSide;
import com.alravia.dbschema.schema.Diagram;
import com.alravia.dbschema.schema.Project;
import com.alravia.dbschema.schema.SchemaMapping;
import com.alravia.dbschema.schema.Table;
import com.alravia.dbschema.schema.security.DbPrincipal;
import com.alravia.dbschema.schema.security.PermissionPlan;
import com.alravia.dbschema.sql.parser.DDLParser;
import org.junit.jupiter.api.Test;
import unnamed.ConnectorSession;
import unnamed.NonNullRightFilter;
import unnamed.PrincipalKind;
import unnamed.SecurableType;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class SyncPairTest {
    /**
     * The target shape: full_name is NOT NULL, email is wider, and orders gains a note column, a
     * foreign key to customers and an index.
     */
    static final String MODEL = """
            CREATE TABLE customers (id int PRIMARY KEY, full_name varchar(100) NOT NULL, email varchar(200));
            CREATE TABLE orders (id int PRIMARY KEY, customer_id int NOT NULL REFERENCES customers (id), note text);
            CREATE INDEX orders_customer_idx ON orders (customer_id);
            """;
    /**
     * The older shape: a nullable name column, a narrower email, no note, key or index on orders,
     * and an extra legacy table.
     */
    static final String DATABASE = """
            CREATE TABLE customers (id int PRIMARY KEY, name varchar(100), email varchar(100));
            CREATE TABLE orders (id int PRIMARY KEY, customer_id int NOT NULL);
            CREATE TABLE legacy (id int);
            """;

    /**
     * Creates the named schema first when one is given, parses the DDL, and turns REFERENCES
     * clauses into foreign keys. The assertion lists any statement the parser skipped, so a test
     * fails instead of comparing a smaller project than its DDL describes.
     */
    static Project project(String dbId, String schema, String sql) {
        Project project = new Project(dbId, dbId);
        if (schema != null) project.createSchema(schema);
        DDLParser parser = new DDLParser(project);
        parser.splitAndParse(sql);
        parser.generateForeignKeys();
        assertTrue(parser.getUnparsedStatements().isEmpty(), parser.getUnparsedStatements().toString());
        return project;
    }

    /** The model renamed customers.name to full_name. */
    static Project model(String dbId, String schema) {
        Project model = project(dbId, schema, MODEL);
        // With the prior name set, full_name pairs with the database's name column, so the script
        // renames it instead of dropping one column and adding another.
        model.getSchemas().get(0).getTable("customers").getAttribute("full_name").setPriorName("name");
        return model;
    }

    @Test
    void postgresScriptBringsTheDatabaseToTheModel() {
        SyncPair pair = new SyncPair(model("PostgreSQL", null), project("PostgreSQL", null, DATABASE));
        // Seven diffs, one per statement below: the legacy table, the rename, NOT NULL, the email
        // type, the note column, the index and the foreign key.
        assertEquals(7, pair.getDiffCount());
        // The order is pinned: the drop comes first, then column changes, then the new index, and
        // the foreign key comes last.
        assertEquals("""
                DROP TABLE public.legacy;

                ALTER TABLE public.customers RENAME COLUMN name TO full_name;

                ALTER TABLE public.customers ALTER COLUMN full_name SET NOT NULL;

                ALTER TABLE public.customers ALTER COLUMN email TYPE varchar(200);

                ALTER TABLE public.orders ADD COLUMN note text;

                CREATE INDEX orders_customer_idx ON public.orders ( customer_id );

                ALTER TABLE public.orders ADD CONSTRAINT orders_customer_id_fkey FOREIGN KEY ( customer_id ) REFERENCES public.customers ( id );

                """, pair.generateCommitScript("PostgreSQL", null, SyncSide.left).toString());
    }

    @Test
    void mariadbScriptBringsTheDatabaseToTheModel() {
        SyncPair pair = new SyncPair(model("MariaDb", "shop"), project("MariaDb", "shop", DATABASE));
        // The same seven changes, qualified by the shop schema; MariaDB restates the whole column
        // type with MODIFY COLUMN where PostgreSQL alters only the null rule or type.
        assertEquals("""
                DROP TABLE shop.legacy;

                ALTER TABLE shop.customers RENAME COLUMN name TO full_name;

                ALTER TABLE shop.customers MODIFY COLUMN full_name varchar(100) NOT NULL;

                ALTER TABLE shop.customers MODIFY COLUMN email varchar(200);

                ALTER TABLE shop.orders ADD COLUMN note text;

                CREATE INDEX orders_customer_idx ON shop.orders ( customer_id );

                ALTER TABLE shop.orders ADD CONSTRAINT orders_customer_id_fkey FOREIGN KEY ( customer_id ) REFERENCES shop.customers ( id );

                """, pair.generateCommitScript("MariaDb", null, SyncSide.left).toString());
    }

    @Test
    void droppedAndRenamedTablesAndKeys() {
        // The model's primary key carries an explicit name, while the database's takes the default
        // one, so pairing the keys yields an index rename.
        Project model = project("PostgreSQL", null, "CREATE TABLE clients (id int CONSTRAINT clients_pk PRIMARY KEY);");
        Table clients = model.getSchema("public").getTable("clients");
        // The prior name pairs clients with the database's customers table, giving a table rename
        // instead of a drop and a create.
        clients.setPriorName("customers");
        Project database = project("PostgreSQL", null, """
                CREATE TABLE customers (id int PRIMARY KEY);
                CREATE TABLE notes (id int, customer_id int REFERENCES customers (id));
                """);
        String script = new SyncPair(model, database).generateCommitScript("PostgreSQL", null, SyncSide.left).toString();
        assertEquals("""
                DROP TABLE public.notes;

                ALTER TABLE public.customers RENAME TO clients;

                ALTER INDEX public.customers_pkey RENAME TO clients_pk;

                """, script, "the primary keys pair whatever their names, and the table is renamed first");
        // Against an empty public schema both tables are dropped, notes before customers because
        // notes holds the key that points at customers.
        assertEquals("DROP TABLE public.notes;\n\nDROP TABLE public.customers;\n\n",
                new SyncPair(project("PostgreSQL", "public", ""), database).generateCommitScript("PostgreSQL", null, SyncSide.left).toString(),
                "a table goes before the table its keys point at");
        // The two check constraints differ only in name.
        String maria = new SyncPair(project("MariaDb", "s", "CREATE TABLE t (a int, CONSTRAINT b_fk CHECK (a > 0));"),
                project("MariaDb", "s", "CREATE TABLE t (a int, CONSTRAINT a_fk CHECK (a > 0));")).generateCommitScript("MariaDb", null, SyncSide.left).toString();
        assertEquals("ALTER TABLE s.t DROP CONSTRAINT a_fk;\n\nALTER TABLE s.t ADD CONSTRAINT b_fk CHECK ( a > 0 );\n\n", maria,
                "a constraint MariaDB cannot rename is dropped and created");
    }

    @Test
    void mergeMakesOneSideEqualToTheOther() {
        // Merging into the right side copies the model's changes into the database project itself,
        // so a new pair over the same two projects finds nothing left.
        Project model = model("PostgreSQL", null);
        Project database = project("PostgreSQL", null, DATABASE);
        new SyncPair(model, database).mergeInto(SyncSide.right, null);
        assertEquals(0, new SyncPair(model, database).getDiffCount());
        // The copied foreign key must point at the database project's own customers table, not the
        // model's.
        assertSame(database.getSchema("public").getTable("customers"),
                database.getSchema("public").getTable("orders").getForeignKeys().get(0).getTargetEntity(), "keys point into their own model");

        // A second, untouched database project is used because the first was changed by the merge
        // above.
        Project fresh = model("PostgreSQL", null);
        SyncPair refresh = new SyncPair(fresh, project("PostgreSQL", null, DATABASE));
        refresh.setAction(SyncAction.toLeft, true);
        // Only what the left side would lose is counted; the legacy table it would gain does not
        // add to the three.
        assertEquals(3, refresh.actionWillDrop(SyncAction.toLeft, SyncSide.left, false), "the note column, the index and the key exist in the model only");
        Diagram diagram = fresh.createDiagram("Main");
        refresh.mergeInto(SyncSide.left, SyncAction.toLeft, (Object) diagram);
        // The diagram passed to the merge receives the tables the merge creates, here only legacy.
        assertEquals(List.of("legacy"), diagram.getEntities().stream().map(e -> e.getName()).toList(), "the tables the merge adds go onto the drawing");
        assertEquals(0, new SyncPair(fresh, project("PostgreSQL", null, DATABASE)).getDiffCount());
        // The database's column name wins when merging toward the model, so the model's second
        // customers column is back to name.
        assertEquals("name", fresh.getSchema("public").getTable("customers").getAttributes().get(1).getName());
    }

    @Test
    void mappedSchemasPairWhateverTheirNames() {
        Project model = project("PostgreSQL", "sales", "CREATE TABLE sales.t (a int);");
        Project database = project("PostgreSQL", "sales_prod", "CREATE TABLE sales_prod.t (a int);");
        SchemaMapping mapping = new SchemaMapping();
        // The mapping pairs the database schema sales_prod with the model schema sales, so the two
        // identical tables give no diffs.
        mapping.map("sales_prod", "sales");
        assertEquals(0, new SyncPair(model, mapping, database).getDiffCount());
        assertEquals(2, new SyncPair(model, new SchemaMapping(), database).getDiffCount(), "unmapped, one schema is new and one is gone");
    }

    @Test
    void filtersDropDiffsAndEmptyPairs() {
        SyncPair pair = new SyncPair(model("PostgreSQL", null), project("PostgreSQL", null, DATABASE));
        // The filter removes three of the seven diffs, leaving four, and the note column addition
        // is among those removed.
        pair.removeIf(new NonNullRightFilter());
        assertEquals(4, pair.getDiffCount());
        assertFalse(pair.generateCommitScript("PostgreSQL", null, SyncSide.left).toString().contains("note"));
        // An unknown DBMS id fails with IllegalArgumentException instead of producing a script.
        assertThrows(IllegalArgumentException.class, () -> pair.generateCommitScript("Nope", null, SyncSide.left));
        // Lookup by an alternate name finds the same definition object as lookup by the main id.
        assertSame(Dbms.get("PostgreSQL"), Dbms.forName("postgres"), "the other names of a DBMS find the same definition");
        // The names list for LogicalDesign starts with that name and leaves out Generic.
        assertEquals("LogicalDesign", Dbms.getNames("LogicalDesign").get(0));
        assertFalse(Dbms.getNames("LogicalDesign").contains("Generic"));
    }

    @Test
    void userDataTypesAndPrincipals() {
        // The mood type differs in its values, so it is dropped and created again instead of
        // altered; old exists only in the database and size only in the model.
        Project model = project("PostgreSQL", null, "CREATE TYPE mood AS ENUM ('ok', 'sad');\nCREATE TYPE size AS ENUM ('s');");
        Project database = project("PostgreSQL", null, "CREATE TYPE mood AS ENUM ('ok');\nCREATE TYPE old AS ENUM ('x');");
        // All drops come before all creates in the expected script.
        assertEquals("""
                DROP TYPE public.mood;

                DROP TYPE public.old;

                CREATE TYPE mood AS ENUM ('ok', 'sad');

                CREATE TYPE size AS ENUM ('s');

                """, new SyncPair(model, database).generateCommitScript("PostgreSQL", null, SyncSide.left).toString());

        // The plan adds a user with an option, a membership in a role and a table grant, and is
        // compared with an empty plan over the same model.
        PermissionPlan plan = new PermissionPlan(model, "plan");
        DbPrincipal app = plan.createPrincipal("app", PrincipalKind.USER);
        app.setOptions("LOGIN");
        app.createMemberOf("readers", null);
        app.getOrCreateGrant(SecurableType.table, "public.orders").setPrivileges(List.of("SELECT", "INSERT"));
        plan.createPrincipal("readers", PrincipalKind.ROLE);
        // The user and its grant come first, the role after it, and the membership grant last,
        // once both principals exist.
        assertEquals("""
                CREATE USER app LOGIN;

                GRANT SELECT, INSERT ON TABLE public.orders TO app;

                CREATE ROLE readers;

                GRANT readers TO app;

                """, new SyncPair(plan, new PermissionPlan(model, "plan")).generateCommitScript("PostgreSQL", null, SyncSide.left).toString());

        // This side gives app SELECT and DELETE, while the plan now keeps SELECT and INSERT and
        // drops the user's option and membership.
        PermissionPlan granted = new PermissionPlan(model, "plan");
        granted.createPrincipal("app", PrincipalKind.USER).getOrCreateGrant(SecurableType.table, "public.orders").setPrivileges(List.of("SELECT", "DELETE"));
        plan.getPrincipals().getByName("app").setOptions(null);
        plan.getPrincipals().getByName("app").getMemberOf().clear();
        // Only the start and one line of the MariaDB script are checked: the shared SELECT yields
        // no statement, DELETE is revoked first and INSERT is granted, without the TABLE keyword
        // PostgreSQL uses.
        String script = new SyncPair(plan, granted).generateCommitScript("MariaDb", null, SyncSide.left).toString();
        assertTrue(script.startsWith("REVOKE DELETE ON public.orders FROM app;\n\n"), script);
        assertTrue(script.contains("GRANT INSERT ON public.orders TO app;"), script);
    }

    @Test
    void aRefusedStatementLeavesItsDependentsUnrunAndTheRestCommitted() throws SQLException {
        List<String> log = new ArrayList<>();
        // The root commits the same seven changes; the session below refuses the column rename.
        EditorSyncRoot root = new EditorSyncRoot(project("PostgreSQL", null, DATABASE), model("PostgreSQL", null), null, false, null);
        SyncCommitException e = assertThrows(SyncCommitException.class, () -> root.implementCommit(session(log, "RENAME COLUMN")));
        // One statement failed; the SQL state 42000 is the one the fake statement raises.
        assertEquals(1, e.getFailures().size());
        assertEquals("42000", e.getSQLState());
        // The NOT NULL change on full_name needs the renamed column, so it is reported as not run
        // instead of being sent.
        assertEquals(List.of("ALTER TABLE public.customers ALTER COLUMN full_name SET NOT NULL"), e.getNotRun().stream().map(Object::toString).toList());
        assertTrue(e.getMessage().startsWith("The database refused one statement of the commit:"), e.getMessage());
        // The last call is commit, not rollback, so the statements sent before and after the
        // refused one are kept.
        assertEquals("commit", log.get(log.size() - 1), "what ran before and after the failure is kept");
        assertTrue(log.contains("ALTER TABLE public.orders ADD COLUMN note text"));

        // Once failures are ignorable, a refused DROP TABLE no longer throws and the rest still
        // ends in a commit.
        root.setIgnorable(true);
        log.clear();
        root.implementCommit(session(log, "DROP TABLE"));
        assertEquals("commit", log.get(log.size() - 1));
    }

    /** A session whose connection records each statement and refuses those containing the given text. */
    private static ConnectorSession session(List<String> log, String refused) throws SQLException {
        // A proxy statement: an execute call whose SQL contains the refused text throws
        // SQLException with state 42000 and vendor code 7; any other execute is logged and returns
        // false, and every other method returns null.
        Statement statement = (Statement) Proxy.newProxyInstance(loader(), new Class<?>[]{Statement.class}, (proxy, method, args) -> {
            if (method.getName().equals("execute")) {
                if (((String) args[0]).contains(refused)) throw new SQLException("refused", "42000", 7);
                log.add((String) args[0]);
                return false;
            }
            return null;
        });
        // A proxy connection that hands out the one statement for every createStatement call and
        // logs commit and rollback by name, so the log shows sent statements and how the
        // transaction ended, in order.
        Connection connection = (Connection) Proxy.newProxyInstance(loader(), new Class<?>[]{Connection.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "createStatement" -> {
                    return statement;
                }
                case "commit", "rollback" -> log.add(method.getName());
                default -> {
                }
            }
            return null;
        });
        // The session presents that connection as a PostgreSQL one.
        return new ConnectorSession("PostgreSQL", connection);
    }

    private static ClassLoader loader() {
        // The test's class loader defines the proxy classes for Statement and Connection.
        return SyncPairTest.class.getClassLoader();
    }
}
