/*
 * Decides ordering between schema-change statements. Each StatementDependency pairs a model unit
 * with a priority, and dependsOn answers whether another one fits a rule for this unit, such as a
 * column of this table, an item using this user data type, or the same unit at a higher priority.
 * Equality and hashing use both fields, so instances can serve as set or map keys.
 */
package unnamed

import com.alravia.dbschema.diagram.model.AbstractUnit
import com.alravia.dbschema.schema.Column
import com.alravia.dbschema.schema.Constraint
import com.alravia.dbschema.schema.ForeignKey
import com.alravia.dbschema.schema.Index
import com.alravia.dbschema.schema.Schema
import com.alravia.dbschema.schema.Sequence
import com.alravia.dbschema.schema.Sql
import com.alravia.dbschema.schema.Table
import com.alravia.dbschema.schema.Trigger
import com.alravia.dbschema.schema.UserDataType
import com.alravia.dbschema.schema.View
import com.alravia.dbschema.schema.security.DbPrincipal
import com.alravia.dbschema.schema.security.PrincipalGrant
import com.alravia.dbschema.schema.security.PrincipalRole

class StatementDependency(private val unit: AbstractUnit, private val priority: Int) {

    /**
     * Returns false for null. Otherwise it checks the rules in turn and returns true at the first
     * that fits, so their order changes no result.
     */
    fun dependsOn(other: StatementDependency?): Boolean {
        other ?: return false;
        val otherUnit = other.unit;
        if (unit is Table && otherUnit is Column && otherUnit.entity == unit) {
            return true;
        }
        // A foreign key matches both the table it sits on and the table it references.
        if (unit is Table && otherUnit is ForeignKey && (otherUnit.entity == unit || otherUnit.targetEntity == unit)) {
            return true;
        }
        if (unit is Table && otherUnit is Constraint && otherUnit.entity == unit) {
            return true;
        }
        if (unit is Table && otherUnit is Index && otherUnit.entity == unit) {
            return true;
        }
        if (unit is Schema && otherUnit is CompositeType && otherUnit.schema == unit) {
            return true;
        }
        // Any sequence matches every table, whatever the schema.
        if (unit is Sequence && otherUnit is Table) {
            return true;
        }
        if (unit is Table && (otherUnit is View || otherUnit is Sql)) {
            return true;
        }
        // Every trigger matches every function and procedure, which it may run.
        if (unit is Sql && unit !is Trigger && otherUnit is Trigger) {
            return true;
        }
        // Composite types, columns and other user data types that use this type
        if (unit is UserDataType) {
            if (otherUnit is CompositeType && otherUnit.attributes.any { usesType(it, unit) }) {
                return true
            }
            if (otherUnit is Column && usesType(otherUnit, unit)) {
                return true
            }
            // A user data type is not matched against itself, and sameType compares names and
            // schema names case-insensitively.
            if (otherUnit is UserDataType && !sameType(otherUnit, unit) && otherUnit.columns.any { usesType(it, unit) }) {
                return true
            }
        }

        // A role matches by case-insensitive name or by holding this very principal object.
        if (unit is DbPrincipal && otherUnit is PrincipalRole && (otherUnit.name.equals(unit.name, ignoreCase = true) || otherUnit.principal === unit)) {
            return true;
        }
        if (unit is DbPrincipal && otherUnit is PrincipalGrant && otherUnit.principal === unit) {
            return true;
        }


        // For the same unit, priority 1 against 2 gives true, while 2 against 1 or equal
        // priorities give false.
        if (unit == otherUnit && priority < other.priority) {
            return true;
        }
        return false;
    }

    /**
     * Only columns typed with a UserDataType can match.
     */
    private fun usesType(column: Column, type: UserDataType): Boolean {
        val dataType = column.dataType
        return dataType is UserDataType && sameType(dataType, type)
    }

    private fun sameType(type: UserDataType, otherType: UserDataType): Boolean {
        return type.name.equals(otherType.name, ignoreCase = true) && (type.schema.name.equals(otherType.schema.name, ignoreCase = true))
    }

    override fun toString(): String {
        return "StatementDependency(unit=$unit, priority=$priority)"
    }

    /**
     * Combines the same two fields that equals compares, so equal instances get equal hashes.
     */
    override fun hashCode(): Int {
        var result = unit.hashCode()
        result = 31 * result + priority.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StatementDependency) return false

        if (unit != other.unit) return false
        if (priority != other.priority) return false

        return true
    }

    companion object
}
