/*
 * Checks that a SyncDiffFilter saved with toString loads back the same flags and text, for empty
 * text, text holding '=' and plain text.
 */
package com.alravia.dbschema.dbms.sync

import com.alravia.dbschema.dbms.sync.engine.nodes.SyncDiffFilter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SyncDiffFilterTest {
    @Test
    fun savedFiltersLoadBackWithTheirText() {
        for (text in listOf("", "a=b", "orders")) {
            val filter = SyncDiffFilter()
            filter.isShowIndexes = false
            filter.isExistsRight = true
            filter.filterText = text
            val loaded = SyncDiffFilter()
            loaded.load(filter.toString())
            // Tables stay shown by default and add nothing to the saved form, while the hidden
            // indexes and right-only existence become hide=i and exists=r, with the text last.
            assertEquals("hide=i;exists=r;text=$text", filter.toString())
            assertEquals(text, loaded.filterText)
            assertFalse(loaded.isShowIndexes)
            assertTrue(loaded.isShowTables && loaded.isExistsRight && !loaded.isExistsLeft)
        }
    }
}
