/*
 * Renders the diagrams of an Expose into one HTML5 page written to expose.file. The page has a top
 * bar, a sidebar of layouts and entities, the diagrams as SVG, and a card per table or view with
 * columns, indexes, relations, constraints and triggers, followed by functions, procedures,
 * triggers, sequences and user data types for each schema. generate drives everything in a fixed
 * order and streams straight into one PrintWriter, so each writer method must emit balanced markup
 * for its place; writeEntityHead opens a section that documentTable and documentView close. Flags
 * read through expose.isSet decide which parts appear. Sidebar links, entity links and diagram
 * buttons must build the same escaped ids as the cards and layout sections they point to.
 */
package com.alravia.dbschema.project.html

import com.alravia.dbschema.dbms.Dbms
import com.alravia.dbschema.diagram.model.Attribute
import com.alravia.dbschema.diagram.model.Depict
import com.alravia.dbschema.diagram.model.TreeSelection
import com.alravia.dbschema.schema.Column
import com.alravia.dbschema.schema.Diagram
import com.alravia.dbschema.schema.Expose
import com.alravia.dbschema.schema.ForeignKey
import com.alravia.dbschema.schema.Index
import com.alravia.dbschema.schema.IndexType
import com.alravia.dbschema.schema.Schema
import com.alravia.dbschema.schema.Sql
import com.alravia.dbschema.schema.Table
import com.alravia.dbschema.schema.View
import com.alravia.dbschema.sys.action.EscapeChars
import com.alravia.dbschema.sys.util.StringHelper

import java.io.File
import java.io.IOException
import java.io.PrintWriter
import java.nio.charset.StandardCharsets
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

import unnamed.ColumnTypeFormat
import unnamed.CompositeType
import unnamed.DatabaseCheck
import unnamed.Entity
import unnamed.FileNames
import unnamed.ReferenceAction
import unnamed.Relation
import unnamed.ResourceLoader
import unnamed.SvgDiagramWriter
import unnamed.ToDoFlag

/**
 * Writes the HTML5 documentation of the exposed diagrams as a single page.
 */
class HTML5Writer @JvmOverloads constructor(val expose: Expose, private val date: LocalDate = LocalDate.now()) {

    /**
     * Diagrams are numbered from 1 in expose.diagrams order. writeSidebar and writeDiagramActions
     * repeat the same count, so the layoutN anchors match only while all three walk the same list
     * in the same order.
     */
    fun generate() {
        val printWriter = PrintWriter(expose.file, StandardCharsets.UTF_8)
        // The "title" option is read with "Documentation" passed as the fallback; the header and
        // the page template both use it.
        val title = expose.getString("title", "Documentation")
        // Sorted once and shared by the header subtitle and the sidebar, so both count the same
        // set of entities.
        val sorted = entities()

        // The template comes first, before the header, the layout div and main; the closing tags
        // at the end of generate must match these openings.
        printWriter.println(page(title))
        writeHeader(printWriter, title, sorted)
        printWriter.println("<div class='layout'>")
        writeSidebar(printWriter, sorted)
        printWriter.println("<main>")

        // Maps each kept depict to the diagram it came from. Its keys are exactly the values
        // stored in firstDepictOfEntity, so any depict taken from this key set has an entry.
        val depictsDiagrams = HashMap<Depict, Diagram>()
        // first depiction of every entity, together with the diagram it is drawn in
        val firstDepictOfEntity = HashMap<Entity, Depict>()
        // Stays null until the first diagram written as a separate SVG file creates the folder.
        // writeDiagram returns it and it is passed back in, so the folder is made at most once per
        // run.
        var svgDirectory: File? = null
        // One set instance is handed to every inline SvgDiagramWriter of this page, so whatever it
        // records carries over from one diagram to the next.
        val svgAssetsDone = LinkedHashSet<Any>()
        var diagramIndex = 0
        for (diagram in expose.diagrams) {
            // Incremented before use, so the first diagram gets 1, matching layout1 in the
            // sidebar.
            diagramIndex++
            if (expose.isSet("image")) {
                svgDirectory = writeDiagram(printWriter, diagram, diagramIndex, svgDirectory, svgAssetsDone, title)
            }
            // The first diagram wins. An entity drawn in layouts 1 and 3 is documented once, with
            // the depict and diagram from layout 1. That diagram picks its display name, and that
            // depict's visible attributes decide which columns are shown when allColumn is off.
            for (depict in diagram.depicts) {
                if (!firstDepictOfEntity.containsKey(depict.entity)) {
                    firstDepictOfEntity[depict.entity] = depict
                    depictsDiagrams[depict] = diagram
                }
            }
        }

        // Everything under "text" works on the sorted depicts; without it the page has only the
        // header, the sidebar and the diagrams.
        if (expose.isSet("text")) {
            // sortDepicts keeps only members of this key set, which is what makes the !! lookups
            // below succeed.
            val sortedDepicts = sortDepicts(depictsDiagrams.keys)
            // Each schema heading is written just before the first documented table or view of
            // that schema. The set keeps a heading from repeating even if another schema's
            // entities come in between.
            val documentedSchemas = LinkedHashSet<Schema>()
            for (depict in sortedDepicts) {
                val entity = depict.entity
                // Entities that are neither tables nor views get no schema heading and no card.
                if (entity is Table || entity is View) {
                    val schema = DatabaseCheck.getSchema(entity)
                    if (!documentedSchemas.contains(schema)) {
                        documentSchema(printWriter, schema)
                        documentedSchemas.add(schema)
                    }
                }
                if (entity is Table) {
                    // Works only because depict is a key of depictsDiagrams; see sortDepicts.
                    documentTable(printWriter, entity, depict, depictsDiagrams[depict]!!)
                }
                if (entity is View) {
                    documentView(printWriter, entity, depict, depictsDiagrams[depict]!!)
                }
            }

            if (expose.isSet("functions")) {
                // These sections come after all entity cards, once per schema, in the order
                // schemas first appear among the sorted depicts. A schema with no documented
                // entity gets none of them.
                for (schema in schemasOf(sortedDepicts)) {
                    documentSql(printWriter, "Functions", schema.functions)
                    documentSql(printWriter, "Procedures", schema.procedures)
                }
            }

            if (expose.isSet("triggers")) {
                // Set of the entities that received a card, matched by equality in the filter
                // below.
                val documentedEntities = sortedDepicts.map { it.entity }.toSet()
                for (schema in schemasOf(sortedDepicts)) {
                    // triggers of documented tables were written together with their table
                    val schemaTriggers = schema.triggers.filter { it.owningTable == null || !documentedEntities.contains(it.owningTable) }
                    documentSql(printWriter, "Triggers", schemaTriggers)
                }
            }

            if (expose.isSet("sequences")) {
                for (schema in schemasOf(sortedDepicts)) {
                    // The property expose is passed as the parameter, so the method sees the same
                    // object.
                    documentSequences(printWriter, expose, schema)
                }
            }

            if (expose.isSet("user_data_type")) {
                for (schema in schemasOf(sortedDepicts)) {
                    documentUserDataType(printWriter, schema, expose)
                }
            }

            // Emitted hidden, once, after the last card and only when the text part is written.
            printWriter.println("<div class='empty' id='no-match' style='display:none'>Nothing matches the search.</div>")
        }

        printWriter.println("</main>")
        printWriter.println("</div>")
        printWriter.println(resources.readText("docs-script.html"))
        printWriter.println("</body></html>")
        // PrintWriter reports write errors through checkError (which flushes), not as exceptions.
        val failed = printWriter.checkError()
        printWriter.close()
        // Thrown only after close, so the file handle is released even when writing failed; the
        // partial file stays on disk.
        if (failed) throw IOException("cannot write ${expose.file}")
    }

    // region header and sidebar
    private fun writeHeader(printWriter: PrintWriter, title: String, sorted: List<Entity>) {
        printWriter.println("<header class='topbar'>")
        // The logo resource is inserted as read, while the title and subtitle below are
        // HTML-escaped.
        printWriter.printf("<div class='brand'>%s<span class='names'>", resources.readText("logo.svg"))
        printWriter.printf("<span class='t'>%s</span>", EscapeChars.forHtml(title))
        printWriter.printf("<span class='s'>%s</span>", EscapeChars.forHtml(subtitle(sorted)))
        printWriter.println("</span></div>")
        // The header search box and the sidebar filter both call the same search handler with the
        // typed text.
        printWriter.printf("<div class='searchbox'>%s<input type='text' oninput='search(this.value)' placeholder='Search tables, columns, comments&hellip;'/></div>\n", svg("ic-search", "", 16, null))
        printWriter.println("""<div class='spacer'></div>""")
        printWriter.println("<a class='credit' href='https://doctool.example'>Generated using DocTool</a>")
        printWriter.println("</header>")
    }

    private fun subtitle(sorted: List<Entity>): String {
        // The result is joined with a middle dot, e.g. "<dbms name> · 12 <table word> · 1 view ·
        // generated <date>". The DBMS name and the date are always present, and a kind with a
        // count of zero is left out.
        val parts = ArrayList<String>()
        parts.add(expose.dbms.displayNameOrDbId)
        val tableCount = sorted.count { it is Table }
        val viewCount = sorted.count { it is View }
        if (tableCount > 0) {
            // The table word is the DBMS table alias, pluralised by StringHelper and lowercased.
            parts.add("${tableCount} ${StringHelper.toPlural(expose.dbms.tableAlias.title()).lowercase(Locale.ROOT)}")
        }
        if (viewCount > 0) {
            parts.add(if (viewCount == 1) "1 view" else "${viewCount} views")
        }
        // dateFormat prints the day without a leading zero, the English short month and a
        // four-digit year. date defaults to the day the writer was built, not the day generate
        // runs.
        parts.add("generated ${date.format(dateFormat)}")
        return parts.joinToString(" · ")
    }

    /** All entities of the diagrams, sorted by their name with schema, ignoring case. */
    private fun entities(): List<Entity> {
        // A LinkedHashSet, so an entity drawn on several diagrams is counted once.
        val entities = LinkedHashSet<Entity>()
        for (diagram in expose.diagrams) {
            entities.addAll(diagram.entities)
        }
        // Ignores case, so "public.accounts" sorts before "public.Orders".
        return entities.sortedWith(Comparator { a, b -> compareEntities(a, b) })
    }

    private fun schemasOf(sortedDepicts: List<Depict>): List<Schema> {
        // Distinct schemas in the order they are first met; a list search is used instead of a set
        // to keep that order.
        val schemas = ArrayList<Schema>()
        for (depict in sortedDepicts) {
            val schema = DatabaseCheck.getSchema(depict.entity)
            if (!schemas.contains(schema)) {
                schemas.add(schema)
            }
        }
        return schemas
    }

    private fun writeSidebar(printWriter: PrintWriter, sorted: List<Entity>) {
        printWriter.println("<aside class='sidebar'>")
        printWriter.printf("<div class='filter'>%s<input type='text' oninput='search(this.value)' placeholder='Filter'/></div>\n", svg("ic-filter", "", 16, null))
        // Layout links use the same 1-based numbering as the writeDiagram calls in generate, so
        // #layoutN lands on the matching section.
        if (expose.isSet("image")) {
            printWriter.printf("<div class='side-h first'>Layouts<span class='n'>%d</span></div>\n<nav class='nav'>", expose.diagrams.size)
            var layoutIndex = 0
            for (diagram in expose.diagrams) {
                layoutIndex++
                printWriter.printf("<a href='#layout%d'>%s<span class='nm'>%s</span></a>", layoutIndex, svg("ic-layout", "", 16, null), EscapeChars.forHtml(diagram.name))
            }
            printWriter.println("</nav>")
        }
        if (expose.isSet("TOC")) {
            // one group per schema and kind
            val schemas = sorted.map { DatabaseCheck.getSchema(it) }.distinct()
            for (schema in schemas) {
                // Each schema gets a table group titled with the pluralised table alias, then a
                // "Views" group; writeSidebarGroup skips empty ones.
                writeSidebarGroup(printWriter, schema, sorted, StringHelper.toPlural(expose.dbms.tableAlias.title()), Table::class.java)
                writeSidebarGroup(printWriter, schema, sorted, "Views", View::class.java)
            }
        }
        printWriter.println("</aside>")
    }

    private fun writeSidebarGroup(printWriter: PrintWriter, schema: Schema, sorted: List<Entity>, kindTitle: String, kind: Class<*>) {
        // The schema is compared by identity with the object getSchema returns; isInstance also
        // admits subclasses of the kind.
        val entities = sorted.filter { kind.isInstance(it) && DatabaseCheck.getSchema(it) === schema }
        if (entities.isEmpty()) {
            return
        }
        // Group heading, e.g. "public · Views" with the count 3 in its own span.
        printWriter.printf("<div class='side-h'>%s &middot; %s<span class='n'>%d</span></div>\n<nav class='nav'>", EscapeChars.forHtml(schema.nameWithCatalog), EscapeChars.forHtml(kindTitle), entities.size)
        for (entity in entities) {
            // href and data-entity both carry forURL(nameWithSchemaName), the same string
            // writeEntityHead uses as the card id. The trailing count is entity.attributes.size,
            // not the number of rows the column table shows.
            printWriter.printf("<a href='#%s' data-entity='%s'>%s<span class='nm'>%s</span><span class='cnt'>%d</span></a>",
                EscapeChars.forURL(entity.nameWithSchemaName),
                EscapeChars.forURL(entity.nameWithSchemaName),
                svg(if (entity.isView) "view" else "ic-table", "", 16, null),
                EscapeChars.forHtml(entity.name),
                entity.attributes.size)
        }
        printWriter.println("</nav>")
    }
    // endregion

    // region diagrams
    private fun writeDiagram(printWriter: PrintWriter, diagram: Diagram, diagramIndex: Int, svgDirectory: File?, assetsDone: MutableSet<Any>, title: String): File? {
        // Copied to a local var so a newly created folder can be returned to generate.
        var svgDirectory = svgDirectory
        printWriter.printf("<section class='card' id='layout%d'>\n", diagramIndex)
        // The diagram-head div opened here is closed by either branch: the separate-file branch
        // closes it after its actions div, and the inline branch closes it at once.
        printWriter.printf("<div class='diagram-head'>%s<h3>%s</h3>", svg("ic-layout", "accent", 16, null), EscapeChars.forHtml(diagram.name))
        printWriter.println("<span class='hint'>drag to pan &middot; ctrl + wheel to zoom &middot; hover a column for its comment</span>")

        if (expose.isSet("separateSVGFile")) {
            // Created lazily inside the folder of the output file, named from the sanitized base
            // name of that file.
            if (svgDirectory == null) {
                svgDirectory = File(outputDir(), FileNames.sanitize(FileNames.baseName(expose.file)))
                svgDirectory.mkdirs()
            }
            val svgFile = File(svgDirectory, FileNames.sanitize(diagram.name + ".svg"))
            // Each SVG file gets its own writer, closed by use. This writer is built without a
            // depict prefix or the shared asset set, unlike the inline call below.
            PrintWriter(svgFile, StandardCharsets.UTF_8).use { SvgDiagramWriter(expose, diagram, it, title).write() }
            // Relative to the output folder, so the page and the folder can be moved together. For
            // a file d/Main.svg under the output folder the link is "d/Main.svg". File.toURI
            // percent-encodes spaces.
            val relative = outputDir().toURI().relativize(svgFile.toURI()).toASCIIString()
            printWriter.printf("<div class='actions'><a class='chipbtn' href='%s' download>%s SVG</a></div></div>\n", relative, svg("ic-download", "", 16, null))
            // The object element with an embed fallback both point at the same relative file.
            printWriter.printf("<div class='svgContainer'><object data='%s' type='image/svg+xml'><embed src='%s' type='image/svg+xml'/></object></div>\n", relative, relative)
        } else {
            printWriter.println("</div>")
            printWriter.println("<div class='svgContainer'>")
            // Inline mode passes the per-layout prefix, so an entity drawn in several layouts
            // still gets distinct element ids on the single page. It also passes the shared set
            // from generate.
            SvgDiagramWriter(expose, diagram, printWriter, title, false, depictPrefix(diagramIndex), assetsDone).write()
            printWriter.println("</div>")
        }
        // The legend appears once, under the first layout only.
        if (diagramIndex == 1) {
            writeLegend(printWriter)
        }
        printWriter.println("</section>")
        return svgDirectory
    }

    private fun outputDir(): File {
        // absoluteFile comes first so that a bare file name such as "out.html" still has a parent
        // folder.
        return expose.file.absoluteFile.parentFile
    }

    // id prefix for one layout, so the same entity gets distinct ids in every diagram
    private fun depictPrefix(diagramIndex: Int): String {
        // diagramIndex 2 gives "l2-".
        return "l${diagramIndex}-"
    }

    private fun writeLegend(printWriter: PrintWriter) {
        printWriter.println("<div class='legend'>")
        // The legend uses the same icon ids, classes and plates as flagsCell. The mandatory icon
        // is drawn at 12 here and at 11 in the column cells.
        printWriter.printf("<span class='item'>%s Primary key</span>", svg("pk", "pk", 15, null))
        printWriter.printf("<span class='item'>%s Unique</span>", svg("unq", "unq", 15, null))
        printWriter.printf("<span class='item'>%s Index</span>", svg("idx", "idx", 15, null))
        printWriter.printf("<span class='item'>%s %s</span>", plate(svg("fk", "fk", 15, null)), EscapeChars.forHtml(expose.dbms.fkAlias.label()))
        printWriter.printf("<span class='item'>%s Referenced by</span>", plate(svg("ref", "ref", 15, null)))
        printWriter.printf("<span class='item'>%s Mandatory</span>", svg("nn", "nn", 12, null))
        printWriter.println("</div>")
    }
    // endregion

    fun sortDepicts(set: Set<Depict>): List<Depict> {
        // Every entity is selected into a TreeSelection, then only depicts whose entity it reports
        // as selected are kept, so which ones drop out depends on TreeSelection. Sorting uses
        // String's natural order, which is case-sensitive, unlike entities(). So "public.Zeta"
        // comes before "public.alpha" here, and the card order can differ from the sidebar order.
        val selection = TreeSelection()
        for (depict in set) {
            selection.select(depict.entity)
        }
        val list = ArrayList<Depict>()
        for (depict in set) {
            if (selection.isSelected(depict.entity)) {
                list.add(depict)
            }
        }
        list.sortWith(compareBy { it.entity.nameWithSchemaName })
        return list
    }

    // region entities
    fun documentSchema(printWriter: PrintWriter, schema: Schema) {
        // The anchor id is forURL(nameWithCatalog). The comment from unitComments is inserted
        // without escaping here, as it is everywhere unitComments is used.
        printWriter.printf("<div class='schema-head' id='%s'>", EscapeChars.forURL(schema.nameWithCatalog))
        printWriter.printf("<span class='kind'>%s</span>", EscapeChars.forHtml(expose.dbms.schemaAlias.label()))
        printWriter.printf("<h2>%s</h2>", EscapeChars.forHtml(schema.nameWithCatalog))
        if (!schema.comment.isNullOrBlank()) {
            printWriter.printf("<span class='desc'>%s</span>", expose.unitComments(schema))
        }
        printWriter.println("</div>")
    }

    fun documentTable(printWriter: PrintWriter, table: Table, depict: Depict, diagram: Diagram) {
        // hasComments decides whether columns, indexes, relations and constraints show their
        // comments. Trigger comments are written regardless.
        val hasComments = DatabaseCheck.isDocumented(table)
        // Opens the card section closed at the end of this method. The order is head, facts,
        // columns, then subsections.
        writeEntityHead(printWriter, table, depict, diagram, table.symbolicName)
        writeFacts(printWriter, table)
        writeColumnTable(printWriter, table, depict, hasComments)

        // The subsec wrapper is always written for tables, even when every subsection below is
        // empty.
        printWriter.println("<div class='subsec'>")
        if (expose.isSet("indexes") && !table.indexes.isEmpty()) {
            writeSubHeading(printWriter, svg("idx", "idx", 15, null), "Indexes")
            printWriter.println("<table class='sub'>")
            for (index in table.indexes) {
                printWriter.printf("<tr><td class='k'>%s</td>", svg(indexCode(index), indexCode(index), 15, null))
                printWriter.printf("<td class='n'>%s</td>", EscapeChars.forHtml(index.name))
                // The type name comes from the Dbms of the index's own dbId, not from expose.dbms.
                // The cell reads the type name, then ON and the column names in parentheses, then
                // an optional comment line.
                printWriter.printf("<td class='d'>%s ON (%s)%s</td></tr>\n", EscapeChars.forHtml(Dbms.forDbId(index.dbId).getIndexTypeName(index.type)), EscapeChars.forHtml(Index.columnNames(index.columns)), if (hasComments) commentBlock(expose.unitComments(index)) else "")
            }
            printWriter.println("</table>")
        }

        // Constraints are listed only under the foreignKeys flag as well.
        if (expose.isSet("foreignKeys")) {
            if (!table.relations.isEmpty()) {
                writeSubHeading(printWriter, plate(svg("fk", "fk", 15, null)), expose.dbms.fkAlias.title())
                printWriter.println("<table class='sub'>")
                for (relation in table.relations) {
                    writeForeignKeyRow(printWriter, diagram, hasComments, relation)
                }
                printWriter.println("</table>")
            }
            if (!table.importedRelations.isEmpty()) {
                writeSubHeading(printWriter, plate(svg("ref", "ref", 15, null)), "Referenced by")
                printWriter.println("<table class='sub'>")
                for (relation in table.importedRelations) {
                    writeRelationRow(printWriter, diagram, hasComments, relation)
                }
                printWriter.println("</table>")
            }
            if (!table.constraints.isEmpty()) {
                writeSubHeading(printWriter, "", "Constraints")
                printWriter.println("<table class='sub'>")
                for (constraint in table.constraints) {
                    printWriter.printf("<tr><td class='k'></td><td class='n'>%s</td>", EscapeChars.forHtml(constraint.name))
                    // Constraint comments come from commentNotNull and are escaped here, whereas
                    // index and relation comments come from unitComments.
                    printWriter.printf("<td class='d'>%s%s</td></tr>\n", EscapeChars.forHtml(constraint.text), if (hasComments) commentBlock(EscapeChars.forHtml(constraint.commentNotNull)) else "")
                }
                printWriter.println("</table>")
            }
        }

        if (expose.isSet("triggers")) {
            // Matched by identity with this table object. These are the same triggers that
            // generate leaves out of the schema-wide list.
            val triggers = table.schema.triggers.filter { it.owningTable === table }
            if (!triggers.isEmpty()) {
                writeSubHeading(printWriter, svg("ic-function", "", 15, null), "Triggers")
                printWriter.println("<table class='sub'>")
                for (trigger in triggers) {
                    printWriter.printf("<tr><td class='k'></td><td class='n'>%s</td>", EscapeChars.forHtml(trigger.name))
                    printWriter.printf("<td class='d'>%s", expose.unitComments(trigger))
                    // The body is shown only with sql_code set and non-null text; the comment cell
                    // is written in any case.
                    if (expose.isSet("sql_code") && trigger.text != null) {
                        printWriter.printf("<pre>%s</pre>", EscapeChars.forHtml(trigger.text))
                    }
                    printWriter.println("</td></tr>")
                }
                printWriter.println("</table>")
            }
        }

        if (!table.options.isNullOrBlank()) {
            writeSubHeading(printWriter, "", "Options")
            // Newlines in the options become <br> so multi-line options keep their lines.
            printWriter.printf("<table class='sub'><tr><td class='d'>%s</td></tr></table>\n", EscapeChars.forHtmlNewLinesAsBR(table.options))
        }
        printWriter.println("</div>")
        printWriter.println("<div class='pad-b'></div>")
        // Closes the section opened by writeEntityHead.
        printWriter.println("</section>")
    }

    fun documentView(printWriter: PrintWriter, view: View, depict: Depict, diagram: Diagram) {
        val hasComments = DatabaseCheck.isDocumented(view)
        writeEntityHead(printWriter, view, depict, diagram, view.symbolicName)
        writeFacts(printWriter, view)

        // For views the query block comes before the column table, unlike tables, which have no
        // such block.
        if (expose.isSet("view_query") && view.script != null) {
            printWriter.println("<div class='subsec'>")
            writeSubHeading(printWriter, "", "Query")
            printWriter.printf("<table class='sub'><tr><td class='d'><pre>%s</pre></td></tr></table>\n", EscapeChars.forHtml(view.script))
            printWriter.println("</div>")
        }

        writeColumnTable(printWriter, view, depict, hasComments)

        if (expose.isSet("foreignKeys")) {
            // Unlike in documentTable, the subsec wrapper here depends on foreignKeys, and it is
            // written even when both lists are empty.
            printWriter.println("<div class='subsec'>")
            // Materialized and system views get the neutral "Relationships" heading; other views
            // use the DBMS foreign-key alias.
            val title = if (DatabaseCheck.isMaterialized(view) || DatabaseCheck.isSystemView(view)) "Relationships" else expose.dbms.fkAlias.title()
            if (!view.relations.isEmpty()) {
                writeSubHeading(printWriter, plate(svg("fk", "fk", 15, null)), title)
                printWriter.println("<table class='sub'>")
                for (relation in view.relations) {
                    writeForeignKeyRow(printWriter, diagram, hasComments, relation)
                }
                printWriter.println("</table>")
            }
            if (!view.importedRelations.isEmpty()) {
                writeSubHeading(printWriter, plate(svg("ref", "ref", 15, null)), "Referenced by")
                printWriter.println("<table class='sub'>")
                for (relation in view.importedRelations) {
                    writeRelationRow(printWriter, diagram, hasComments, relation)
                }
                printWriter.println("</table>")
            }
            printWriter.println("</div>")
        }
        printWriter.println("<div class='pad-b'></div>")
        printWriter.println("</section>")
    }

    private fun writeEntityHead(printWriter: PrintWriter, entity: CompositeType, depict: Depict, diagram: Diagram, kindLabel: String) {
        // Opens a section that callers must close. Its id equals the sidebar href and the
        // entityLink target.
        printWriter.printf("\n<section class='card entity' id='%s'>\n", EscapeChars.forURL(entity.nameWithSchemaName))
        printWriter.printf("<div class='thead'>%s", svg(if (entity.isView) "view" else "ic-table", "accent", 20, null))
        // The display name depends on the diagram passed in, which is the diagram where generate
        // first found the entity.
        printWriter.printf("<h3>%s</h3>", EscapeChars.forHtml(entity.getDisplayName(diagram)))
        printWriter.printf("<span class='badge'>%s</span>", EscapeChars.forHtml(kindLabel))
        printWriter.printf("<span class='path'>%s</span>", EscapeChars.forHtml(entity.nameWithSchemaName))
        writeDiagramActions(printWriter, entity)
        printWriter.println("</div>")
        // The description paragraph appears when there is a non-blank comment or at least one
        // comment tag.
        if (!entity.comment.isNullOrBlank() || !entity.commentTags.isEmpty()) {
            printWriter.printf("<p class='tdesc'>%s</p>\n", expose.unitComments(entity))
        }
    }

    private fun writeDiagramActions(printWriter: PrintWriter, entity: Entity) {
        // No buttons when diagrams are not rendered, since the layout anchors would not exist.
        if (!expose.isSet("image")) {
            return
        }
        printWriter.println("<div class='actions'>")
        // Counted the same way as in generate, so each button's #layoutN matches the section of
        // that diagram. For example, "public.orders" in layout 2 gets the element id
        // "l2-depict_public.orders".
        var diagramIndex = 0
        for (diagram in expose.diagrams) {
            diagramIndex++
            if (diagram.containsDepictForEntity(entity)) {
                // The element id is built from the same depictPrefix given to SvgDiagramWriter for
                // this layout. It is escaped for the script string first, then for HTML, because it
                // sits in a single-quoted script string inside a double-quoted attribute.
                printWriter.printf("<a class='chipbtn' href='#layout%d' onclick=\"return showInDiagram('layout%d','%s')\">%s%s</a>",
                    diagramIndex, diagramIndex, EscapeChars.forHtml((depictPrefix(diagramIndex) + "depict_" + entity.nameWithSchemaName).replace("\\", "\\\\").replace("'", "\\'")), svg("ic-layout", "", 16, null),
                    EscapeChars.forHtml(if (expose.diagrams.size > 1) diagram.name else "Show in diagram"))
            }
        }
        printWriter.println("</div>")
    }

    private fun writeFacts(printWriter: PrintWriter, entity: Entity) {
        // A table with 6 columns, one primary-key index and 3 indexes yields "<b>6</b> <column
        // word>", "<b>1</b> primary key" and "<b>3</b> indexes". The join puts each fact in its
        // own span, and the column count is always first.
        val facts = ArrayList<String>()
        val columnCount = entity.attributes.size
        val columnAlias = expose.dbms.columnAlias.title().lowercase(Locale.ROOT)
        facts.add(factText(columnCount, columnAlias, StringHelper.toPlural(columnAlias)))
        if (entity is Table) {
            // Counts indexes of type PRIMARY_KEY; this fact is shown even when the "indexes" flag
            // is off.
            val primary = entity.indexes.count { it.type == IndexType.PRIMARY_KEY }
            if (primary > 0) {
                facts.add(factText(primary, "primary key", StringHelper.toPlural("primary key")))
            }
            if (expose.isSet("indexes") && !entity.indexes.isEmpty()) {
                facts.add(factText(entity.indexes.size, "index", "indexes"))
            }
        }
        if (expose.isSet("foreignKeys")) {
            if (!entity.relations.isEmpty()) {
                val fkAlias = expose.dbms.fkAlias.title().lowercase(Locale.ROOT)
                facts.add(factText(entity.relations.size, fkAlias, StringHelper.toPlural(fkAlias)))
            }
            if (!entity.importedRelations.isEmpty()) {
                // Fixed wording with only a number, so nothing needs escaping.
                facts.add("referenced by <b>" + entity.importedRelations.size + "</b>")
            }
        }
        printWriter.printf("<div class='facts'><span>%s</span></div>\n", facts.joinToString("</span><span>"))
    }

    // builds a fact cell like "<b>6</b> columns"; the count is bold, the word is escaped
    private fun factText(count: Int, singular: String, plural: String): String {
        // Only a count of exactly 1 takes the singular: 1 gives "<b>1</b> index", and 0 gives
        // "<b>0</b> indexes".
        return "<b>" + count + "</b> " + EscapeChars.forHtml(if (count == 1) singular else plural)
    }

    private fun writeColumnTable(printWriter: PrintWriter, composite: CompositeType, depict: Depict, hasComments: Boolean) {
        printWriter.println("<div class='tablewrap'><table class='cols'>")
        // The Description header and the desc cell in writeColumn depend on the same hasComments
        // value, so header and body have the same number of cells.
        printWriter.printf("<thead><tr><th class='flags'></th><th class='cname'>%s</th><th class='type'>Data Type</th><th class='attrs'>Constraints</th>%s</tr></thead>\n",
            EscapeChars.forHtml(expose.dbms.columnAlias.label()), if (hasComments) "<th>Description</th>" else "")
        printWriter.println("<tbody>")
        for (attribute in composite.attributes) {
            // allColumn defaults to true, which shows every attribute. When it is false, only
            // attributes in the visible set of the depict the entity was documented with are kept.
            // Sub-columns of a kept attribute are written by writeColumn without this check.
            if (!expose.getBoolean("allColumn", true) && !depict.visibleAttributes.contains(attribute)) {
                continue
            }
            writeColumn(printWriter, composite, attribute, hasComments)
        }
        printWriter.println("</tbody></table></div>")
    }

    private fun writeColumn(printWriter: PrintWriter, entity: CompositeType, column: Column, hasComments: Boolean) {
        printWriter.println("\t<tr>")
        printWriter.printf("\t\t<td class='flags'>%s</td>\n", flagsCell(column))
        // The cell id joins the entity's schema-qualified name and the column path with a dot,
        // URL-escaped as one string.
        printWriter.printf("\t\t<td class='cname' id='%s'>%s%s</td>\n",
            EscapeChars.forURL(entity.nameWithSchemaName + "." + column.nameWithPath), indentCell(column), EscapeChars.forHtml(column.name))
        printWriter.printf("\t\t<td class='type'>%s</td>\n", EscapeChars.forHtml(column.getTypeString(ColumnTypeFormat.documentation)))
        printWriter.printf("\t\t<td class='attrs'>%s</td>\n", constraintsCell(column))
        if (hasComments) {
            printWriter.printf("\t\t<td class='desc'>%s</td>\n", expose.unitComments(column))
        }
        printWriter.println("\t</tr>")
        // Depth-first recursion, so every sub-column row follows its parent and is indented by
        // indentCell.
        for (subcolumn in column.subColumns) {
            writeColumn(printWriter, entity, subcolumn, hasComments)
        }
    }

    private fun indentCell(column: Column): String {
        // 14 px per nesting level: depth 2 gives a 28 px spacer, and depth 0 gives none.
        val indent = Attribute.nestingDepth(column)
        return if (indent > 0) "<span class='indent' style='width:${indent * 14}px'></span>" else ""
    }

    private fun flagsCell(column: Column): String {
        val out = StringBuilder()
        // Icons follow a fixed order: mandatory, then at most one key icon, then at most one
        // relation icon, then the to-do flag.
        if (column.isMandatory) {
            out.append(svg("nn", "nn", 11, "Mandatory"))
        }
        // The else-if chain lets marker 1 win over 8 and 8 over 4, so only one of the three icons
        // shows; 32 likewise wins over 64.
        if (column.hasMarker(1)) {
            out.append(svg("pk", "pk", 15, "Primary key"))
        } else if (column.hasMarker(8)) {
            out.append(svg("unq", "unq", 15, "Unique"))
        } else if (column.hasMarker(4)) {
            out.append(svg("idx", "idx", 15, "Index"))
        }
        if (column.hasMarker(32)) {
            out.append(plate(svg("fk", "fk", 15, expose.dbms.fkAlias.label())))
        } else if (column.hasMarker(64)) {
            out.append(plate(svg("ref", "ref", 15, "Referenced by another table")))
        }
        // Any other to-do value adds no icon.
        when (column.toDo) {
            ToDoFlag.Red -> out.append(svg("flag", "flag-red", 15, null))
            ToDoFlag.Green -> out.append(svg("flag", "flag-green", 15, null))
            ToDoFlag.Blue -> out.append(svg("flag", "flag-blue", 15, null))
            else -> {}
        }
        return out.toString()
    }

    private fun constraintsCell(column: Column): String {
        val out = StringBuilder()
        if (column.isMandatory) {
            out.append("<span class='tag required'>NOT NULL</span>")
        }
        if (column.isUnsigned) {
            out.append("<span class='tag'>UNSIGNED</span>")
        }
        if (column.isIdentity) {
            // A null identity text still produces an empty tag.
            out.append("<span class='tag'>").append(EscapeChars.forHtml(column.identity ?: "")).append("</span>")
        }
        // Trimmed first, so options made only of whitespace add no tag.
        val options = column.options.trim()
        if (options.isNotEmpty()) {
            out.append("<span class='tag'>").append(EscapeChars.forHtml(options)).append("</span>")
        }
        if (column.hasDefaultValue()) {
            // Shown only when hasDefaultValue is true; a null default then prints an empty value
            // tag.
            out.append("<span class='tag value'>").append(EscapeChars.forHtml(column.defaultValue ?: "")).append("</span>")
        }
        return out.toString()
    }

    private fun writeForeignKeyRow(printWriter: PrintWriter, diagram: Diagram, hasComments: Boolean, relation: ForeignKey) {
        // The row reads source columns, a right arrow, then the linked target entity, a dot and
        // its columns, followed by action tags, a virtual marker and an optional comment.
        printWriter.printf("<tr><td class='k'>%s</td>", plate(svg("fk", "fk", 15, null)))
        printWriter.printf("<td class='n'>%s</td>", EscapeChars.forHtml(relation.name))
        printWriter.printf("<td class='d rel'>%s <span class='arrow'>&#8594;</span> %s.%s%s%s%s</td></tr>\n",
            EscapeChars.forHtml(Index.columnNames(relation.sourceAttributes)),
            entityLink(relation.targetEntity, diagram),
            EscapeChars.forHtml(Index.columnNames(relation.targetAttributes)),
            deleteUpdateTags(relation),
            if (relation.isVirtual) "<span class='tag'>virtual</span>" else "",
            if (hasComments) commentBlock(expose.unitComments(relation)) else "")
    }

    private fun writeRelationRow(printWriter: PrintWriter, diagram: Diagram, hasComments: Boolean, relation: Relation) {
        // Mirrors the foreign-key row from the referenced side. After the left arrow it shows this
        // entity's target columns, then a link to the relation's own entity and its source
        // columns.
        printWriter.printf("<tr><td class='k'>%s</td>", plate(svg("ref", "ref", 15, null)))
        printWriter.printf("<td class='n'>%s</td>", EscapeChars.forHtml(relation.name))
        // Newlines become <br>, a null result becomes empty, and commentBlock drops a blank one.
        val comment = if (hasComments) commentBlock(EscapeChars.forHtmlNewLinesAsBR(relation.comment) ?: "") else ""
        printWriter.printf("<td class='d rel'>%s <span class='arrow'>&#8592;</span> %s.%s%s%s%s</td></tr>\n",
            EscapeChars.forHtml(Index.columnNames(relation.targetAttributes)),
            entityLink(relation.entity, diagram),
            EscapeChars.forHtml(Index.columnNames(relation.sourceAttributes)),
            if (relation is ForeignKey) deleteUpdateTags(relation) else "",
            if (relation.isVirtual) "<span class='tag'>virtual</span>" else "",
            comment)
    }

    private fun deleteUpdateTags(relation: ForeignKey): String {
        val out = StringBuilder()
        // Compared by identity with noAction, so every other action gets a tag labelled with its
        // toString.
        if (relation.deleteAction !== ReferenceAction.noAction) {
            out.append("<span class='tag'>ON DELETE ").append(EscapeChars.forHtml(relation.deleteAction.toString())).append("</span>")
        }
        if (relation.updateAction !== ReferenceAction.noAction) {
            out.append("<span class='tag'>ON UPDATE ").append(EscapeChars.forHtml(relation.updateAction.toString())).append("</span>")
        }
        return out.toString()
    }

    private fun entityLink(entity: Entity, diagram: Diagram): String {
        // The href is always schema-qualified to match card ids, while the text follows the
        // diagram's show-schema-name setting.
        return String.format("<a href='#%s'>%s</a>",
            EscapeChars.forURL(entity.nameWithSchemaName),
            EscapeChars.forHtml(if (diagram.isShowSchemaName) entity.nameWithSchemaName else entity.name))
    }

    fun documentSql(printWriter: PrintWriter, kindTitle: String?, sqls: List<Sql>) {
        // An empty list writes no card at all.
        if (sqls.isEmpty()) {
            return
        }
        printWriter.printf("\n<section class='card'>\n<div class='thead'>%s<h3>%s</h3></div>\n", svg("ic-function", "accent", 20, null), EscapeChars.forHtml(kindTitle))
        printWriter.println("<div class='subsec'><table class='sub'>")
        for (sql in sqls) {
            // sql.ref() is inserted as returned, without escaping here; the code block needs the
            // sql_code flag and non-null text.
            printWriter.printf("<tr><td class='n'>%s</td><td class='d'>%s", sql.ref(), expose.unitComments(sql))
            if (expose.isSet("sql_code") && sql.text != null) {
                printWriter.printf("<pre>%s</pre>", EscapeChars.forHtml(sql.text))
            }
            printWriter.println("</td></tr>")
        }
        printWriter.println("</table></div><div class='pad-b'></div></section>")
    }

    fun documentSequences(printWriter: PrintWriter, expose: Expose, schema: Schema) {
        // Uses the expose parameter, which shadows the property; generate passes the property
        // itself.
        if (schema.sequences.isEmpty()) {
            return
        }
        printWriter.printf("\n<section class='card'>\n<div class='thead'>%s<h3>Sequences</h3><span class='path'>%s</span></div>\n", svg("ic-sequence", "accent", 20, null), EscapeChars.forHtml(schema.nameWithCatalog))
        printWriter.println("<div class='subsec'><table class='sub'>")
        for (sequence in schema.sequences) {
            printWriter.printf("<tr><td class='n'>%s</td><td class='d'>%s</td></tr>\n", EscapeChars.forHtml(sequence.name), expose.unitComments(sequence))
        }
        printWriter.println("</table></div><div class='pad-b'></div></section>")
    }

    fun documentUserDataType(printWriter: PrintWriter, schema: Schema, expose: Expose) {
        // Uses the expose parameter, which shadows the property; generate passes the property
        // itself.
        if (schema.userDataTypes.isEmpty()) {
            return
        }
        printWriter.printf("\n<section class='card'>\n<div class='thead'>%s<h3>User Data Types</h3><span class='path'>%s</span></div>\n", svg("ic-table", "accent", 20, null), EscapeChars.forHtml(schema.nameWithCatalog))
        printWriter.println("<div class='subsec'><table class='sub'>")
        for (userDataType in schema.userDataTypes) {
            printWriter.printf("<tr><td class='n'>%s</td><td class='d'>%s", EscapeChars.forHtml(userDataType.name), expose.unitComments(userDataType))
            if (expose.isSet("sql_code") && userDataType.script != null) {
                printWriter.printf("<pre>%s</pre>", EscapeChars.forHtml(userDataType.script))
            }
            printWriter.println("</td></tr>")
        }
        printWriter.println("</table></div><div class='pad-b'></div></section>")
    }
    // endregion

    private fun writeSubHeading(printWriter: PrintWriter, icon: String, title: String) {
        // The icon is markup inserted raw and the title is escaped; an empty icon leaves a leading
        // space in the heading.
        printWriter.printf("<h4>%s %s</h4>\n", icon, EscapeChars.forHtml(title))
    }

    // a non-blank comment, on its own line in the cell
    private fun commentBlock(comment: String): String {
        // A blank comment returns "" so that no stray line break ends up in the cell.
        if (comment.isBlank()) {
            return ""
        }
        return "<br>$comment"
    }

    private fun indexCode(index: Index): String {
        // Both unique kinds share "unq". The returned code serves as both the icon id and the CSS
        // class.
        when (index.type) {
            IndexType.PRIMARY_KEY -> return "pk"
            IndexType.UNIQUE_KEY, IndexType.UNIQUE_INDEX -> return "unq"
            else -> return "idx"
        }
    }

    companion object {
        @JvmField
        val resources = ResourceLoader("com/alravia/dbschema/project/html/")
        /**
         * Locale.ENGLISH keeps month names the same whatever the default locale is.
         */
        private val dateFormat = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)

        private fun compareEntities(o1: Entity, o2: Entity): Int {
            // A case-insensitive comparison of schema-qualified names.
            return o1.nameWithSchemaName.compareTo(o2.nameWithSchemaName, true)
        }

        /** One icon of the icon sheet, referenced with <use href>. */
        private fun svg(id: String, cssClass: String, size: Int, title: String?): String {
            // The optional title element gives hover text. The size is set on both the outer svg
            // and the use element so the symbol scales to it.
            val template = "<svg class='ic %s' width='%d' height='%d'>%s<use href='#%s' width='%d' height='%d'/></svg>"
            return String.format(template,
                cssClass, size, size,
                if (title != null) "<title>" + EscapeChars.forHtml(title) + "</title>" else "",
                id, size, size
            )
        }

        // badge around an icon (foreign key flags and the legend)
        private fun plate(icon: String): String {
            // The plate span wraps the foreign-key and referenced-by icons in cells, subsection
            // headings and the legend alike.
            return "<span class='plate'>$icon</span>"
        }
    }

    // The page template, with its title, theme and icons filled in.
    private fun page(title: String): String {
        // String.replace with ignoreCase false matches "$title", "$theme" and "$icons" as plain
        // text, not as regular expressions. The icon sheet is inlined into the page, which the
        // local <use href='#id'> references built by svg() rely on.
        return resources.readText("docs.html")
            .replace("\$title", EscapeChars.forHtml(title), false)
            .replace("\$theme", if (expose.isSet("darkTheme")) "dark" else "light", false)
            .replace("\$icons", resources.readText("icons.svg"), false)
    }

}
