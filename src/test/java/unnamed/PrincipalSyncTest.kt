package unnamed

import com.alravia.dbschema.schema.Project
import com.alravia.dbschema.schema.security.PermissionPlan
import java.sql.DriverManager
import javafx.stage.Window
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The users-and-roles editor synchronises a saved plan into the local PostgreSQL. */
class PrincipalSyncTest {
    @AfterEach
    fun close() = FxTest.run { Window.getWindows().filter { it.isShowing }.toList().forEach { it.hide() } }

    private fun canSelect(): Boolean = DriverManager.getConnection(TestDatabases.postgres().url, TestDatabases.USER, TestDatabases.USER).use { c ->
        c.createStatement().use { st -> st.executeQuery("SELECT has_table_privilege('backend_sync', 'public.customer', 'SELECT')").use { it.next(); it.getBoolean(1) } }
    }

    @Test
    fun theEditorsSyncGrantsTheMissingPrivilegeOfAnExistingUser() {
        val connector = TestDatabases.prepare(TestDatabases.postgres())
        val project = Project("sync-${System.nanoTime()}", "PostgreSQL")
        project.operativeConnector = connector
        // the plan is saved, so the editor loads it back from the store
        val plan = PermissionPlan(project, "prod")
        val grant = plan.createPrincipal("backend_sync", PrincipalKind.USER).getOrCreateGrant(SecurableType.table, "public.customer")
        grant.privileges = listOf("SELECT")
        PermissionPlanStore.save(plan)
        assertEquals(listOf("backend_sync"), PermissionPlanStore.loadPlans(project).single().principals.map { it.name })
        try {
            val editor = FxTest.run { ConnectorWorkspace(project, null) }
            val dialog = FxTest.run { PrincipalEditorDialog(DialogOwner { editor }) }
            FxTest.run { dialog.synchronizePlan() }
            repeat(100) { if (canSelect()) return@repeat; Thread.sleep(50) }
            assertTrue(canSelect())
        } finally {
            DriverManager.getConnection(connector.url, TestDatabases.USER, TestDatabases.USER).use { c ->
                c.createStatement().use { it.execute("REVOKE ALL ON public.customer FROM backend_sync") }
            }
            connector.disconnect()
        }
    }
}
