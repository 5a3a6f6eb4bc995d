package unnamed

import com.alravia.dbschema.dbms.Dbms
import com.alravia.dbschema.dbms.sync.engine.nodes.SyncPair
import com.alravia.dbschema.dbms.sync.engine.nodes.SyncSide
import com.alravia.dbschema.schema.Connector
import com.alravia.dbschema.schema.security.PermissionPlan
import java.sql.Connection
import javafx.concurrent.Task
import javafx.stage.Window
import org.apache.logging.log4j.LogManager

/**
 * Brings the principals of [plan] into the database of [connector]: reads the users, roles,
 * memberships and table grants the database holds for the plan's principals (built-in principals
 * left out), compares them with the plan and runs the script that makes the database match.
 * Principals the plan does not name are not touched. The value is the script that ran.
 */
class SynchronizePrincipalsTask(
    private val workspace: Workspace,
    private val window: Window?,
    private val plan: PermissionPlan,
    private val connector: Connector,
) : Task<String>() {

    override fun call(): String {
        val dbms = Dbms.get(connector.dbId)
        connector.startEnvoy("permissions").use { session ->
            val dbPlan = readPlan(session.connection, dbms)
            // MariaDB refuses a savepoint in a transaction that read its non-transactional mysql tables
            session.connection.rollback()
            val script = SyncPair(plan, dbPlan).generateCommitScript(connector.dbId, null, SyncSide.left)
            for (statement in script.statements) {
                updateMessage(statement.toString())
                session.execute(statement.toString())
            }
            if (!session.connection.autoCommit) session.commit()
            log.info { "Permission plan ${plan.name} synchronised into ${connector.name}: ${script.statements.size} statements" }
            return script.toString()
        }
    }

    /** What ran shows on the window the synchronisation was started from. */
    override fun succeeded() {
        workspace.uiResources().showMessage(window, value)
    }

    /** The plan's principals as the database holds them. */
    private fun readPlan(connection: Connection, dbms: Dbms): PermissionPlan {
        val dbPlan = PermissionPlan(plan.project, plan.name)
        val wanted = plan.principals.map { it.name.lowercase() }.toSet()
        val system = dbms.securitySystemPrincipals().map { Regex(Regex.escape(it).replace("%", "\\E.*\\Q"), RegexOption.IGNORE_CASE) }
        fun taken(name: String) = name.lowercase() in wanted && system.none { it.matches(name) }
        val postgres = connector.dbId.startsWith("PostgreSQL", ignoreCase = true)
        val principalsSql = if (postgres) "SELECT rolname, NOT rolcanlogin FROM pg_roles" else "SELECT DISTINCT User, is_role = 'Y' FROM mysql.user"
        val membersSql = if (postgres) "SELECT m.rolname, r.rolname FROM pg_auth_members a JOIN pg_roles r ON r.oid = a.roleid JOIN pg_roles m ON m.oid = a.member"
            else "SELECT DISTINCT User, Role FROM mysql.roles_mapping"
        val grantsSql = if (postgres) "SELECT grantee, table_schema, table_name, privilege_type, is_grantable FROM information_schema.role_table_grants"
            else "SELECT SUBSTRING_INDEX(SUBSTRING(GRANTEE, 2), '''@', 1), TABLE_SCHEMA, TABLE_NAME, PRIVILEGE_TYPE, IS_GRANTABLE FROM information_schema.TABLE_PRIVILEGES"
        connection.createStatement().use { st ->
            st.executeQuery(principalsSql).use { rs ->
                while (rs.next()) {
                    val name = rs.getString(1)
                    if (taken(name) && dbPlan.principals.none { it.name.equals(name, true) }) {
                        dbPlan.createPrincipal(name, if (rs.getBoolean(2)) PrincipalKind.ROLE else PrincipalKind.USER)
                    }
                }
            }
            st.executeQuery(membersSql).use { rs ->
                while (rs.next()) {
                    dbPlan.principals.firstOrNull { it.name.equals(rs.getString(1), true) }?.createMemberOf(rs.getString(2), null)
                }
            }
            st.executeQuery(grantsSql).use { rs ->
                while (rs.next()) {
                    val principal = dbPlan.principals.firstOrNull { it.name.equals(rs.getString(1), true) } ?: continue
                    val grant = principal.getOrCreateGrant(SecurableType.table, rs.getString(2) + "." + rs.getString(3))
                    grant.privileges = grant.privileges + rs.getString(4).uppercase()
                    grant.isGrantOption = grant.isGrantOption || rs.getString(5).equals("YES", true)
                }
            }
        }
        // privileges in the DBMS's canonical order, as the editor keeps them
        val order = dbms.securityPrivileges(SecurableType.table)
        for (principal in dbPlan.principals) for (grant in principal.grants) {
            grant.privileges = grant.privileges.distinct().sortedBy { order.indexOf(it).let { i -> if (i < 0) order.size else i } }
        }
        return dbPlan
    }

    companion object {
        private val log = LogWrapper(LogManager.getLogger(loggerNameOf(SynchronizePrincipalsTask::class.java)))
    }
}
