package com.alravia.dbschema.schema

import com.alravia.dbschema.dbms.Dbms
import com.alravia.dbschema.diagram.model.AbstractUnit
import com.alravia.dbschema.sys.action.EscapeChars
import java.io.File

/** A documentation job: the output file, the diagrams to document and the option flags. */
class Expose(val file: File, val diagrams: List<Diagram>, val dbms: Dbms) {
    private val options = HashMap<String, String>()

    fun set(key: String, value: Any) {
        options[key] = value.toString()
    }

    fun getString(key: String, default: String): String = options[key] ?: default

    fun getBoolean(key: String, default: Boolean): Boolean = options[key]?.toBoolean() ?: default

    fun isSet(key: String): Boolean = getBoolean(key, false)

    /** The unit's comment as safe HTML (line breaks kept), followed by its comment tags. */
    fun unitComments(unit: AbstractUnit): String {
        val html = StringBuilder(EscapeChars.forHtmlNewLinesAsBR(unit.comment) ?: "")
        for (tag in unit.commentTags) {
            html.append(" <span class='tag'>").append(EscapeChars.forHtml(tag)).append("</span>")
        }
        return html.toString()
    }

    companion object {
        /** The documentation of every diagram of [project], with the usual sections on. */
        @JvmStatic
        fun of(project: Project, file: File): Expose {
            val expose = Expose(file, project.diagrams, Dbms.get(project.dbId))
            expose.set("title", project.name)
            for (key in listOf("image", "text", "TOC", "indexes", "foreignKeys", "functions", "triggers", "sequences", "user_data_type", "sql_code", "view_query")) {
                expose.set(key, true)
            }
            return expose
        }
    }
}
