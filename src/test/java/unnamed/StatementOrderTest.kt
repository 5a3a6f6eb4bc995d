/*
 * Checks the ordering rules for schema statements. StatementDependency.dependsOn(b) is true when
 * the first unit's statement must run before b's, and AlterScript puts the statements added to it
 * into that order. The fields build one PostgreSQL model: a user type used by a column of orders,
 * a foreign key from orders to customers, a sequence and a view. JUnit creates a new instance for
 * each test, so every test starts with its own model.
 */
package unnamed

import com.alravia.dbschema.dbms.sync.engine.diffs.AlterScript
import com.alravia.dbschema.dbms.sync.engine.diffs.AlterStatement
import com.alravia.dbschema.schema.Project
import com.alravia.dbschema.schema.security.PermissionPlan
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The order rules of statements (StatementDependency) as an ALTER script applies them. */
class StatementOrderTest {
    private val project = Project("p", "PostgreSQL")
    private val schema = project.createSchema("public")
    private val money = schema.createUserDataType("money_t")
    private val customers = schema.createTable("customers")
    private val orders = schema.createTable("orders")
    private val total = orders.createColumn("total", "money_t")
    private val fk = orders.createForeignKey("fk_orders_customers", customers)
    private val seq = schema.createSequence("order_seq")
    private val view = schema.createView("big_orders")

    /**
     * Wraps a model unit with a priority that defaults to 0; the priorities only matter when two
     * dependencies hold the same unit.
     */
    private fun dep(unit: com.alravia.dbschema.diagram.model.AbstractUnit, priority: Int = 0) = StatementDependency(unit, priority)

    @Test
    fun whatMustRunBeforeWhat() {
        assertTrue(dep(orders).dependsOn(dep(total)), "a table before its columns")
        assertTrue(dep(customers).dependsOn(dep(fk)), "the target table before a foreign key to it")
        assertFalse(dep(total).dependsOn(dep(orders)))
        assertTrue(dep(seq).dependsOn(dep(customers)), "sequences before tables")
        assertTrue(dep(customers).dependsOn(dep(view)), "tables before views")
        // The user type money_t must come before both the column total that uses it and the table
        // orders.
        assertTrue(dep(money).dependsOn(dep(total)) && dep(money).dependsOn(dep(orders)), "a type before the columns and tables using it")
        assertTrue(dep(schema).dependsOn(dep(orders)))
        // For the same unit the lower priority runs first; equal priorities give no order, so a
        // unit never depends on itself.
        assertTrue(dep(orders, 1).dependsOn(dep(orders, 2)) && !dep(orders, 2).dependsOn(dep(orders, 2)))
        val plan = PermissionPlan(project, "plan")
        val app = plan.createPrincipal("app", PrincipalKind.ROLE)
        val ann = plan.createPrincipal("ann", PrincipalKind.USER)
        // The membership names the role "APP" in upper case and still comes after role app, since
        // names are compared ignoring case.
        assertTrue(dep(app).dependsOn(dep(ann.createMemberOf("APP", null))), "a role before its members, by name ignoring case")
        // values()[0] is simply the first securable type; a grant follows its principal whatever
        // the type.
        assertTrue(dep(ann).dependsOn(dep(ann.getOrCreateGrant(SecurableType.values()[0], "orders"))), "a principal before its grants")
        // A null dependency is never ordered after anything.
        assertFalse(dep(app).dependsOn(null))
    }

    @Test
    fun scriptsRunInDependencyOrderWithDropsFirst() {
        val script = AlterScript("PostgreSQL")
        // The statements are added out of order, so the checks measure the script's sorting rather
        // than insertion order; a final true marks a DROP.
        listOf(
            AlterStatement("CREATE VIEW big_orders", view, 0, false),
            AlterStatement("ALTER TABLE orders ADD CONSTRAINT fk", fk, 0, false),
            AlterStatement("ALTER TABLE orders ADD total", total, 0, false),
            AlterStatement("CREATE TABLE customers", customers, 0, false),
            AlterStatement("CREATE TABLE orders", orders, 0, false),
            AlterStatement("CREATE TYPE money_t", money, 0, false),
            AlterStatement("CREATE SEQUENCE order_seq", seq, 0, false),
            AlterStatement("DROP TABLE customers", customers, 0, true),
            AlterStatement("DROP TABLE orders", orders, 0, true),
        ).forEach { script.add(it) }
        val order = script.statements.map { it.toString() }
        // Drops come first, orders before customers, because orders holds the foreign key to
        // customers.
        assertEquals(listOf("DROP TABLE orders", "DROP TABLE customers"), order.take(2), "the referencing table is dropped first")
        fun before(a: String, b: String) = assertTrue(order.indexOf(a) < order.indexOf(b), "$a before $b in $order")
        before("CREATE TYPE money_t", "ALTER TABLE orders ADD total")
        before("CREATE SEQUENCE order_seq", "CREATE TABLE customers")
        before("CREATE TABLE orders", "ALTER TABLE orders ADD total")
        before("CREATE TABLE customers", "ALTER TABLE orders ADD CONSTRAINT fk")
        before("CREATE TABLE orders", "CREATE VIEW big_orders")
    }
}
