/*
 * Checks the commit script generated for a permission plan compared against an empty plan. A user
 * that joins a role and holds table and function grants is built, and the script is generated for
 * two DBMS ids. Each script is split into trimmed statements without semicolons, so the test can
 * find every statement by its prefix and compare the positions.
 */
package com.alravia.dbschema.schema.security

import com.alravia.dbschema.dbms.sync.engine.nodes.SyncPair
import com.alravia.dbschema.dbms.sync.engine.nodes.SyncSide
import com.alravia.dbschema.schema.Project
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import unnamed.PrincipalKind
import unnamed.SecurableType

/** The editor's preview: the plan against an empty plan, committed on the plan's side. */
class PrincipalScriptTest {
    private fun script(dbId: String, side: SyncSide): List<String> {
        val project = Project("p", dbId)
        val plan = PermissionPlan(project, "prod")
        // the user comes before the role it joins, so the order must come from the engine
        val alice = plan.createPrincipal("alice", PrincipalKind.USER)
        alice.options = "PASSWORD 'x'"
        alice.createMemberOf("reader", null)
        val grant = alice.getOrCreateGrant(SecurableType.table, "sales.orders")
        grant.privileges = listOf("SELECT", "UPDATE")
        // The grant option is expected to add WITH GRANT OPTION to this grant's statement.
        grant.isGrantOption = true
        val reader = plan.createPrincipal("reader", PrincipalKind.ROLE)
        reader.getOrCreateGrant(SecurableType.function, "sales.total()").privileges = listOf("EXECUTE")
        // The second plan is empty, so every principal, membership and grant in the first plan
        // must be created; side selects the plan the script is committed on.
        val text = SyncPair(plan, PermissionPlan(project, "prod")).generateCommitScript(dbId, null, side).toString()
        // Blank lines are dropped and trailing semicolons stripped, so both dialects' output can
        // be compared statement by statement.
        return text.lines().map { it.trim().removeSuffix(";") }.filter { it.isNotEmpty() }
    }

    /**
     * Index of the first statement starting with prefix; fails with the whole script in the
     * message when no statement does.
     */
    private fun List<String>.at(prefix: String): Int = indexOfFirst { it.startsWith(prefix) }.also { assertTrue(it >= 0, "$prefix in\n" + joinToString("\n")) }

    @Test
    fun eachPrincipalIsCreatedBeforeItsMembershipsAndGrants() {
        for (dbId in listOf("PostgreSQL", "MariaDb")) {
            val lines = script(dbId, SyncSide.left)
            // Five statements: two creates, one membership and two object grants.
            assertEquals(5, lines.size, lines.joinToString("\n"))
            val user = lines.at("CREATE USER")
            val role = lines.at("CREATE ROLE")
            val member = lines.at("GRANT reader TO alice")
            val grant = lines.at("GRANT SELECT, UPDATE ON")
            val execute = lines.at("GRANT EXECUTE ON")
            // Only the orders the dependencies demand are checked; the relative order of
            // independent statements is left free.
            assertTrue(user < member && role < member && user < grant && role < execute, lines.joinToString("\n"))
            assertTrue(lines[user].contains("PASSWORD 'x'") && lines[grant].endsWith("TO alice WITH GRANT OPTION"), lines.joinToString("\n"))
        }
    }
}
