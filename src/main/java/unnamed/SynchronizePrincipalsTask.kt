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
 * memberships and grants (on tables, routines, sequences, schemas and the connected database) the database holds for the plan's principals (built-in principals
 * left out), compares them with the plan and runs the script that makes the database match.
 * Principals the plan does not name are not touched. The value is the script that ran, empty when there was nothing to run.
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

    /** What ran (or that nothing had to) shows on the window the synchronisation was started from. */
    override fun succeeded() {
        workspace.uiResources().showMessage(window, value.ifEmpty { "noChanges.text" })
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
        // grants on tables, routines (named as the editor names them, "schema.name()"), sequences, schemas and databases (no schema), each row with its type
        val grantsSql = if (postgres) listOf("SELECT grantee, table_schema, table_name, privilege_type, is_grantable, 'table' FROM information_schema.role_table_grants",
            "SELECT r.rolname, n.nspname, p.proname || '()', a.privilege_type, CASE WHEN a.is_grantable THEN 'YES' END, CASE p.prokind WHEN 'p' THEN 'procedure' ELSE 'function' END " +
                "FROM pg_proc p JOIN pg_namespace n ON n.oid = p.pronamespace CROSS JOIN aclexplode(p.proacl) a JOIN pg_roles r ON r.oid = a.grantee",
            "SELECT r.rolname, n.nspname, c.relname, a.privilege_type, CASE WHEN a.is_grantable THEN 'YES' END, 'sequence' " +
                "FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace CROSS JOIN aclexplode(c.relacl) a JOIN pg_roles r ON r.oid = a.grantee WHERE c.relkind = 'S'",
            "SELECT r.rolname, NULL, n.nspname, a.privilege_type, CASE WHEN a.is_grantable THEN 'YES' END, 'schema' FROM pg_namespace n CROSS JOIN aclexplode(n.nspacl) a JOIN pg_roles r ON r.oid = a.grantee",
            "SELECT r.rolname, NULL, d.datname, a.privilege_type, CASE WHEN a.is_grantable THEN 'YES' END, 'database' " +
                "FROM pg_database d CROSS JOIN aclexplode(d.datacl) a JOIN pg_roles r ON r.oid = a.grantee WHERE d.datname = current_database()")
            else listOf("SELECT SUBSTRING_INDEX(SUBSTRING(GRANTEE, 2), '''@', 1), TABLE_SCHEMA, TABLE_NAME, PRIVILEGE_TYPE, IS_GRANTABLE, 'table' FROM information_schema.TABLE_PRIVILEGES",
                "SELECT User, Db, CONCAT(Routine_name, '()'), Proc_priv, IF(FIND_IN_SET('Grant', Proc_priv), 'YES', 'NO'), LOWER(Routine_type) FROM mysql.procs_priv",
                "SELECT SUBSTRING_INDEX(SUBSTRING(GRANTEE, 2), '''@', 1), NULL, TABLE_SCHEMA, PRIVILEGE_TYPE, IS_GRANTABLE, 'database' FROM information_schema.SCHEMA_PRIVILEGES")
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
            for (sql in grantsSql) st.executeQuery(sql).use { rs ->
                while (rs.next()) {
                    val principal = dbPlan.principals.firstOrNull { it.name.equals(rs.getString(1), true) } ?: continue
                    val grant = principal.getOrCreateGrant(SecurableType.valueOf(rs.getString(6)), listOfNotNull(rs.getString(2), rs.getString(3)).joinToString("."))
                    // MariaDB keeps a routine's privileges in one list, its grant option among them
                    grant.privileges = grant.privileges + rs.getString(4).uppercase().split(',').filter { it != "GRANT" }
                    grant.isGrantOption = grant.isGrantOption || rs.getString(5).equals("YES", true)
                }
            }
        }
        // privileges in the DBMS's canonical order, as the editor keeps them
        for (principal in dbPlan.principals) for (grant in principal.grants) {
            val order = dbms.securityPrivileges(grant.objectType)
            grant.privileges = grant.privileges.distinct().sortedBy { order.indexOf(it).let { i -> if (i < 0) order.size else i } }
        }
        return dbPlan
    }

    companion object {
        private val log = LogWrapper(LogManager.getLogger(loggerNameOf(SynchronizePrincipalsTask::class.java)))
    }
}
