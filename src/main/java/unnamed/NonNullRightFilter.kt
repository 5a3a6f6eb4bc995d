package unnamed

import com.alravia.dbschema.dbms.sync.engine.diffs.AbstractDiff
import com.alravia.dbschema.dbms.sync.model.SyncFilter

/**
 * Filter that rejects every diff whose pair has no right side.
 */
class NonNullRightFilter : SyncFilter {
    /**
     * Returning true rejects the diff. It has nothing on the right side.
     */
    override fun rejectDiff(diff: AbstractDiff): Boolean = diff.getPair().right == null
}
