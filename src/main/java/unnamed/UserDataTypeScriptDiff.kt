/*
 * Represents a script difference between two user data types of a sync pair: merge copies the
 * script across, and commitInto drops and recreates the type.
 */
package unnamed

import com.alravia.dbschema.dbms.Dbms
import com.alravia.dbschema.dbms.sync.engine.diffs.AbstractDiff
import com.alravia.dbschema.dbms.sync.engine.diffs.AlterScript
import com.alravia.dbschema.dbms.sync.engine.nodes.SyncPair
import com.alravia.dbschema.dbms.sync.engine.nodes.SyncSide
import com.alravia.dbschema.schema.UserDataType

class UserDataTypeScriptDiff(pair: SyncPair) : AbstractDiff(pair) {

    override fun getDiffString(side: SyncSide): String {
        return "Script"
    }

    /**
     * Both sides must hold a type, since a missing one makes !! throw NullPointerException.
     */
    override fun merge(side: SyncSide, options: MergeOptions?) {
        val unit = pair.getUnit(side.opposite()) as UserDataType?
        val sideUnit = pair.getUnit(side) as UserDataType?
        sideUnit!!.setScript(unit!!.getScript())
    }

    /**
     * Unlike the copy diff, drop statements for the opposite type come before create statements
     * for this side's type, and excluded types add none.
     */
    override fun commitInto(dbId: String, side: SyncSide, flag: Boolean): AlterScript {
        val script = AlterScript(dbId)
        val dbms = Dbms.get(dbId)
        val unit = pair.getUnit(side.opposite()) as UserDataType?
        val sideUnit = pair.getUnit(side) as UserDataType?
        if (unit != null && !ComparisonSync.instance.isExcluded(unit)) {
            script.addAll(dbms.alterUserDataType.drop(pair, unit))
        }
        if (sideUnit != null && !ComparisonSync.instance.isExcluded(sideUnit)) {
            script.addAll(dbms.alterUserDataType.create(pair, sideUnit))
        }
        return script
    }
}
