/*
 * Holds which kinds of schema difference a sync view shows, plus existence and text filters, and
 * stores them as one settings string under a key. setKeyAndLoad must run before save, since it
 * sets the key and turns persistence on only when a stored value exists. toString writes the
 * string and load reads it back.
 */
package com.alravia.dbschema.dbms.sync.engine.nodes

import unnamed.AppSettings

class SyncDiffFilter {
    var isShowTables = true

    var isShowViews = true

    var isShowColumns = true

    var isShowIndexes = true

    var isShowForeignKeys = true

    var isShowConstraints = true

    var isShowSequences = true

    var isShowTriggers = true

    var isShowProcedures = true

    var isShowFunctions = true

    var isShowComments = true

    var filterText: String? = null

    var isExistsLeft: Boolean = false

    var isExistsRight: Boolean = false

    private var key: String? = null

    var isPersistFilter: Boolean = false

    fun setKeyAndLoad(key: String) {
        this.key = key
        val settings: String? = AppSettings.load(key)
        // Persistence stays on only when a non-empty value was found under the key; load then
        // applies that value over the current flags.
        isPersistFilter = !settings.isNullOrEmpty()
        this.load(settings)
    }

    fun save() {
        if (isPersistFilter) {
            key?.let {
                AppSettings.store(it, toString())
            }
        } else {
            // With persistence off, any value stored under the key is removed.
            AppSettings.remove(key)
        }
    }

    // Serialized form of the filter, read back by load()
    override fun toString(): String {
        val str = StringBuilder()
        // The hide section is written only when some kind is hidden. For example, hiding views and
        // triggers gives "hide=vT;". The codes are case-sensitive, so "t" is tables and "T" is
        // triggers.
        if (!(isShowTables && isShowViews && isShowColumns && isShowForeignKeys && isShowIndexes && isShowConstraints && isShowSequences && isShowTriggers && isShowProcedures && isShowFunctions && isShowComments)) {
            str.append("hide=")
            if (!isShowTables) str.append("t")
            if (!isShowViews) str.append("v")
            if (!isShowColumns) str.append("c")
            if (!isShowForeignKeys) str.append("f")
            if (!isShowIndexes) str.append("i")
            if (!isShowConstraints) str.append("k")
            if (!isShowSequences) str.append("S")
            if (!isShowTriggers) str.append("T")
            if (!isShowProcedures) str.append("P")
            if (!isShowFunctions) str.append("F")
            if (!isShowComments) str.append("m")
            str.append(";")
        }
        // With both flags set this writes "exists=lr;".
        if (isExistsLeft || isExistsRight) {
            str.append("exists=")
            if (isExistsLeft) str.append("l")
            if (isExistsRight) str.append("r")
            str.append(";")
        }
        // The text is appended last with no closing ';', so load can take everything after "text="
        // as it stands.
        if (filterText != null) {
            str.append("text=").append(filterText)
        }
        return str.toString()
    }

    /**
     * load only clears show flags and sets exists flags. Any flag that the string does not name
     * keeps its current value.
     */
    fun load(setting: String?) {
        if (setting != null) {
            // Empty pieces at the end are dropped, so a trailing ';' adds no empty part.
            val parts = setting.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (part in parts) {
                if (part.startsWith("hide=")) {
                    // toString writes "hide=" only together with at least one code, so index 1
                    // holds those codes.
                    val hide = part.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]
                    if (hide.contains("t")) isShowTables = false
                    if (hide.contains("v")) isShowViews = false
                    if (hide.contains("c")) isShowColumns = false
                    if (hide.contains("f")) isShowForeignKeys = false
                    if (hide.contains("i")) isShowIndexes = false
                    if (hide.contains("k")) isShowConstraints = false
                    if (hide.contains("S")) isShowSequences = false
                    if (hide.contains("T")) isShowTriggers = false
                    if (hide.contains("P")) isShowProcedures = false
                    if (hide.contains("F")) isShowFunctions = false
                    if (hide.contains("m")) isShowComments = false
                } else if (part.startsWith("exists=")) {
                    val exists = part.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]
                    if (exists.contains("l")) isExistsLeft = true
                    if (exists.contains("r")) isExistsRight = true
                } else if (part.startsWith("text=")) {
                    // Text goes last, so all after "text=" is the text: one that is empty or holds '=' or ';'
                    // loads as saved.
                    filterText = setting.substringAfter("text=")
                    break
                }
            }
        }
    }

}
