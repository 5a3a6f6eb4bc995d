/*
 * Handles a user data type present on one side of a sync pair: merge copies it into the other
 * side's schema, and commitInto emits create and drop statements for the database.
 */
package unnamed

import com.alravia.dbschema.dbms.Dbms
import com.alravia.dbschema.dbms.sync.engine.diffs.AlterScript
import com.alravia.dbschema.dbms.sync.engine.nodes.SyncPair
import com.alravia.dbschema.dbms.sync.engine.nodes.SyncSide
import com.alravia.dbschema.schema.Schema
import com.alravia.dbschema.schema.UserDataType

class UserDataTypeCopyDiff(pair: SyncPair) : UnitDiff(pair) {

    /**
     * Copies the opposite side's type into this side's parent schema, and does nothing when the
     * opposite side is null.
     */
    override fun merge(side: SyncSide, options: MergeOptions?) {
        val unit = pair.getUnit(side.opposite()) as UserDataType?
        if (unit != null) {
            val parent = pair.getParent(side) as Schema
            copyUserDataType(parent, unit)
        }
    }

    override fun commitInto(dbId: String, side: SyncSide, flag: Boolean): AlterScript {
        val script = AlterScript(dbId)
        val unit = pair.getUnit(side.opposite()) as UserDataType?
        val sideUnit = pair.getUnit(side) as UserDataType?
        val dbms = Dbms.get(dbId)
        // This side's type is created before the opposite one is dropped, and types that
        // ComparisonSync excludes add no statements.
        if (sideUnit != null && !ComparisonSync.instance.isExcluded(sideUnit)) {
            script.addAll(dbms.alterUserDataType.create(pair, sideUnit))
        }
        if (unit != null && !ComparisonSync.instance.isExcluded(unit)) {
            script.addAll(dbms.alterUserDataType.drop(pair, unit))
        }
        return script
    }

    private fun copyUserDataType(schema: Schema, type: UserDataType) {
        val copy = schema.createUserDataType(type.name)
        copy.setScript(type.script)
        copy.setValueType(type.valueType)
        copy.setPrecision(type.precision)

        copy.setComment(type.comment)
        copy.setCommentTags(type.commentTags)

        // The copy is virtual if the source was, or if isMergeAsVirtual() says so.
        copy.setVirtual(type.isVirtual() || isMergeAsVirtual())
    }
}
