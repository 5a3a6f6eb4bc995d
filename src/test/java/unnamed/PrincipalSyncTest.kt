package unnamed

import com.alravia.dbschema.schema.Project
import com.alravia.dbschema.schema.security.PermissionPlan
import java.sql.DriverManager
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

    @Test
    fun grantsOnAFunctionAndAProcedureSynchronizeIntoMariaDb() {
        val connector = TestDatabases.prepare(TestDatabases.mariadb())
        val project = Project("sync-${System.nanoTime()}", "MariaDb")
        project.operativeConnector = connector
        val role = PermissionPlan(project, "prod").createPrincipal("backend_exec", PrincipalKind.ROLE)
        // named as the editor's grant menu names routines
        role.getOrCreateGrant(SecurableType.function, "backend_test.f_count()").privileges = listOf("EXECUTE")
        role.getOrCreateGrant(SecurableType.procedure, "backend_test.p_touch()").privileges = listOf("EXECUTE")
        DriverManager.getConnection(connector.url, TestDatabases.USER, TestDatabases.USER).use { c ->
            c.createStatement().use { st ->
                st.execute("CREATE OR REPLACE FUNCTION f_count() RETURNS int RETURN 1")
                st.execute("CREATE OR REPLACE PROCEDURE p_touch() SELECT 1")
                fun grants() = runCatching { st.executeQuery("SHOW GRANTS FOR backend_exec").use { rs -> generateSequence { if (rs.next()) rs.getString(1) else null }.toList() } }.getOrDefault(emptyList())
                try {
                    // both grants run, and the window shows what ran
                    synchronize(role.plan) { grants().count { it.startsWith("GRANT EXECUTE ON") } == 2 && FxTest.run { Window.getWindows().any {
                        (it.scene?.root as? DialogPane)?.contentText?.contains("GRANT EXECUTE ON FUNCTION backend_test.f_count TO backend_exec") == true } } }
                } finally {
                    listOf("DROP ROLE IF EXISTS backend_exec", "DROP FUNCTION IF EXISTS f_count", "DROP PROCEDURE IF EXISTS p_touch").forEach { st.execute(it) }
                    connector.disconnect()
                }
            }
        }
    }
}
