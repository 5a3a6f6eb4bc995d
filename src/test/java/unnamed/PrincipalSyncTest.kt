package unnamed

import com.alravia.dbschema.schema.Connector
import com.alravia.dbschema.schema.Project
import com.alravia.dbschema.schema.security.DbPrincipal
import com.alravia.dbschema.schema.security.PermissionPlan
import java.sql.DriverManager
import java.sql.Statement
import javafx.scene.control.DialogPane
import javafx.stage.Window
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The users-and-roles editor synchronises a saved plan into the local PostgreSQL and MariaDB. */
class PrincipalSyncTest {
    @AfterEach
    fun close() = FxTest.run { Window.getWindows().filter { it.isShowing }.toList().forEach { it.hide() } }

    /** Saves [plan] (the editor loads it back from the store), opens the editor and synchronises it; [done] is awaited. */
    private fun synchronize(plan: PermissionPlan, done: () -> Boolean) {
        PermissionPlanStore.save(plan)
        assertEquals(plan.principals.map { it.name }, PermissionPlanStore.loadPlans(plan.project).single().principals.map { it.name })
        val editor = FxTest.run { ConnectorWorkspace(plan.project, null) }
        val dialog = FxTest.run { PrincipalEditorDialog(DialogOwner { editor }) }
        FxTest.run { dialog.synchronizePlan() }
        repeat(100) { if (done()) return@repeat; Thread.sleep(50) }
        assertTrue(done())
    }

    private fun canSelect(): Boolean = DriverManager.getConnection(TestDatabases.postgres().url, TestDatabases.USER, TestDatabases.USER).use { c ->
        c.createStatement().use { st -> st.executeQuery("SELECT has_table_privilege('backend_sync', 'public.customer', 'SELECT')").use { it.next(); it.getBoolean(1) } }
    }

    @Test
    fun theEditorsSyncGrantsTheMissingPrivilegeOfAnExistingUser() {
        val connector = TestDatabases.prepare(TestDatabases.postgres())
        val project = Project("sync-${System.nanoTime()}", "PostgreSQL")
        project.operativeConnector = connector
        val plan = PermissionPlan(project, "prod")
        val grant = plan.createPrincipal("backend_sync", PrincipalKind.USER).getOrCreateGrant(SecurableType.table, "public.customer")
        grant.privileges = listOf("SELECT")
        try {
            synchronize(plan) { canSelect() }
        } finally {
            DriverManager.getConnection(connector.url, TestDatabases.USER, TestDatabases.USER).use { c ->
                c.createStatement().use { it.execute("REVOKE ALL ON public.customer FROM backend_sync") }
            }
            connector.disconnect()
        }
    }

    @Test
    fun theEditorsSyncCreatesANewRoleWithItsGrantInMariaDb() {
        val connector = TestDatabases.prepare(TestDatabases.mariadb())
        val project = Project("sync-${System.nanoTime()}", "MariaDb")
        project.operativeConnector = connector
        val plan = PermissionPlan(project, "prod")
        plan.createPrincipal("backend_reader", PrincipalKind.ROLE).getOrCreateGrant(SecurableType.table, "backend_test.customer").privileges = listOf("SELECT")
        DriverManager.getConnection(connector.url, TestDatabases.USER, TestDatabases.USER).use { c ->
            c.createStatement().use { st ->
                fun granted() = st.executeQuery("SELECT COUNT(*) FROM information_schema.TABLE_PRIVILEGES WHERE GRANTEE LIKE '%backend_reader%' " +
                    "AND TABLE_NAME = 'customer' AND PRIVILEGE_TYPE = 'SELECT'").use { it.next(); it.getInt(1) == 1 }
                try {
                    synchronize(plan) { granted() }
                } finally {
                    st.execute("DROP ROLE IF EXISTS backend_reader")
                    connector.disconnect()
                }
            }
        }
    }

    private fun shown(text: String) = FxTest.run { Window.getWindows().any { (it.scene?.root as? DialogPane)?.contentText?.contains(text) == true } }

    /**
     * A plan granting EXECUTE on a function and a procedure, with the grants [principal] already has (on a sequence, a schema, a database),
     * synchronizes, and the window shows what ran; with all but the procedure's grant taken out of the plan, the next synchronization
     * revokes them and keeps the procedure's; the one after runs nothing and says so. [held] names the objects the grantee holds
     * privileges on ("f_count", "p_touch" and the other grants' names).
     */
    private fun routineGrants(connector: Connector, principal: DbPrincipal, schema: String, setUp: List<String>, tearDown: List<String>, held: (Statement) -> Set<String>) {
        principal.plan.project.operativeConnector = connector
        val others = principal.grants.map { it.name }.toSet()
        // named as the editor's grant menu names routines
        principal.getOrCreateGrant(SecurableType.function, "$schema.f_count()").privileges = listOf("EXECUTE")
        principal.getOrCreateGrant(SecurableType.procedure, "$schema.p_touch()").privileges = listOf("EXECUTE")
        DriverManager.getConnection(connector.url, TestDatabases.USER, TestDatabases.USER).use { c ->
            c.createStatement().use { st ->
                try {
                    setUp.forEach { st.execute(it) }
                    synchronize(principal.plan) { held(st) == setOf("f_count", "p_touch") + others && shown("GRANT EXECUTE ON FUNCTION $schema.f_count") }
                    principal.grants.removeIf { it.objectType != SecurableType.procedure }
                    synchronize(principal.plan) { held(st) == setOf("p_touch") && shown("REVOKE EXECUTE ON FUNCTION $schema.f_count") }
                    synchronize(principal.plan) { shown("The database already matches the model.") }
                } finally {
                    tearDown.forEach { st.execute(it) }
                    connector.disconnect()
                }
            }
        }
    }

    @Test
    fun grantsOnRoutinesSequencesSchemasAndDatabasesSynchronizeIntoPostgreSql() {
        val principal = PermissionPlan(Project("sync-${System.nanoTime()}", "PostgreSQL"), "prod").createPrincipal("backend_sync", PrincipalKind.USER)
        principal.getOrCreateGrant(SecurableType.sequence, "public.s_ticket").privileges = listOf("USAGE")
        principal.getOrCreateGrant(SecurableType.schema, "s_grants").privileges = listOf("USAGE")
        principal.getOrCreateGrant(SecurableType.database, TestDatabases.USER).privileges = listOf("CREATE")
        routineGrants(TestDatabases.prepare(TestDatabases.postgres()), principal, "public",
            listOf("CREATE OR REPLACE FUNCTION f_count() RETURNS int LANGUAGE sql AS 'SELECT 1'", "CREATE OR REPLACE PROCEDURE p_touch() LANGUAGE sql AS 'SELECT 1'",
                "CREATE SEQUENCE IF NOT EXISTS s_ticket", "CREATE SCHEMA IF NOT EXISTS s_grants", "REVOKE EXECUTE ON ROUTINE f_count(), p_touch() FROM PUBLIC"),
            listOf("DROP FUNCTION IF EXISTS f_count()", "DROP PROCEDURE IF EXISTS p_touch()", "DROP SEQUENCE IF EXISTS s_ticket", "DROP SCHEMA IF EXISTS s_grants",
                "REVOKE ALL ON DATABASE backend_test FROM backend_sync")) { st ->
            st.executeQuery("SELECT has_function_privilege('backend_sync', 'f_count()', 'EXECUTE'), has_function_privilege('backend_sync', 'p_touch()', 'EXECUTE'), " +
                "has_sequence_privilege('backend_sync', 's_ticket', 'USAGE'), has_schema_privilege('backend_sync', 's_grants', 'USAGE'), has_database_privilege('backend_sync', 'backend_test', 'CREATE')")
                .use { rs -> rs.next(); listOf("f_count", "p_touch", "public.s_ticket", "s_grants", "backend_test").filterIndexed { i, _ -> rs.getBoolean(i + 1) }.toSet() }
        }
    }

    @Test
    fun grantsOnRoutinesAndDatabasesSynchronizeIntoMariaDb() {
        val principal = PermissionPlan(Project("sync-${System.nanoTime()}", "MariaDb"), "prod").createPrincipal("backend_exec", PrincipalKind.ROLE)
        principal.getOrCreateGrant(SecurableType.database, TestDatabases.USER).privileges = listOf("CREATE")
        routineGrants(TestDatabases.prepare(TestDatabases.mariadb()), principal, "backend_test",
            listOf("CREATE OR REPLACE FUNCTION f_count() RETURNS int RETURN 1", "CREATE OR REPLACE PROCEDURE p_touch() SELECT 1"),
            listOf("DROP ROLE IF EXISTS backend_exec", "DROP FUNCTION IF EXISTS f_count", "DROP PROCEDURE IF EXISTS p_touch")) { st ->
            val grants = runCatching { st.executeQuery("SHOW GRANTS FOR backend_exec").use { rs -> generateSequence { if (rs.next()) rs.getString(1) else null }.toList() } }.getOrDefault(emptyList())
            listOf("f_count", "p_touch").filter { name -> grants.any { "EXECUTE ON" in it && name in it } }.toSet() +
                listOf("backend_test").filter { grants.any { "GRANT CREATE ON `backend_test`.*" in it } }
        }
    }
}
