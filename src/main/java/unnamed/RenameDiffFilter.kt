/*
 * Sync filter that drops every rename diff and keeps all other diffs.
 */
package unnamed

import com.alravia.dbschema.dbms.sync.engine.diffs.AbstractDiff
import com.alravia.dbschema.dbms.sync.engine.diffs.RenameDiff
import com.alravia.dbschema.dbms.sync.model.SyncFilter

internal class RenameDiffFilter: SyncFilter {
    override fun rejectDiff(diff: AbstractDiff): Boolean {
        return diff is RenameDiff
    }
}
