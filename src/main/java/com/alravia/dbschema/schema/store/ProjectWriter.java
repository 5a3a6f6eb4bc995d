/*
 * Turns a Project into an XML document built in one StringBuilder, then writes it as UTF-8 to a
 * stream, or to a file through a temporary file that is moved over the target. toXml clears the
 * buffer and walks the model from the top: the project's attributes, then each schema with its
 * types, sequences, tables, views, functions, procedures and triggers, then each diagram's layout.
 * Every element goes through open, empty, close or text, which indent with one tab per depth and
 * escape values. Any attribute whose value is null is left out, so optional values and false flags
 * simply do not appear. Calls on one instance share the buffer.
 */
package com.alravia.dbschema.schema.store;

import com.alravia.dbschema.diagram.model.AbstractUnit;
import com.alravia.dbschema.diagram.model.Depict;
import com.alravia.dbschema.schema.Column;
import com.alravia.dbschema.schema.Constraint;
import com.alravia.dbschema.schema.Diagram;
import com.alravia.dbschema.schema.ForeignKey;
import com.alravia.dbschema.schema.Index;
import com.alravia.dbschema.schema.Project;
import com.alravia.dbschema.schema.Schema;
import com.alravia.dbschema.schema.Sequence;
import com.alravia.dbschema.schema.Sql;
import com.alravia.dbschema.schema.Table;
import com.alravia.dbschema.schema.Trigger;
import com.alravia.dbschema.schema.UserDataType;
import com.alravia.dbschema.schema.View;
import unnamed.CompositeType;
import unnamed.ReferenceAction;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a project as a .dbs file: plain XML, one element per unit, the values as attributes and
 * long texts (comments, scripts) as element text. ProjectLoader reads it back.
 */
public class ProjectWriter {
    private final Project project;
    /**
     * Shared by every helper below; toXml empties it first, so the returned string holds only the
     * current call's document.
     */
    private final StringBuilder out = new StringBuilder();

    public ProjectWriter(Project project) {
        this.project = project;
    }

    /** Saves into the file through a temporary file beside it, and sets it as the project's file. */
    public void save(File file) throws IOException {
        // The temporary file sits in the target's own directory, taken from the absolute path so a
        // bare relative name still has a parent, and is named by appending ".tmp", e.g. "shop.dbs"
        // gives "shop.dbs.tmp".
        File temp = new File(file.getAbsoluteFile().getParentFile(), file.getName() + ".tmp");
        // The stream is closed by try-with-resources before the move; if write throws, the move is
        // never reached and an existing target keeps its old content.
        try (OutputStream stream = Files.newOutputStream(temp.toPath())) {
            write(stream);
        }
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Runs only after the move succeeded, so the project is pointed at the file only once it
        // holds the new content.
        project.setFile(file);
    }

    public void write(OutputStream stream) throws IOException {
        // The writer is flushed but not closed, so the caller's stream stays open; save closes it
        // through its own try block.
        Writer writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
        writer.write(toXml());
        writer.flush();
    }

    public String toXml() {
        out.setLength(0);
        out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        // The sync filter is turned into text only when present; a null value drops the attribute,
        // as it does for every other attribute.
        open(0, "project", "name", project.getName(), "database", project.getDbId(), "migration_folder", project.getMigrationFolder(),
                "sync_filter", project.getSyncFilter() == null ? null : project.getSyncFilter().toString());
        comments(1, project);
        // Schemas come before layouts, and each layout entry names its entity by schema and table
        // name.
        for (Schema schema : project.getSchemas()) schema(schema);
        for (Diagram diagram : project.getDiagrams()) layout(diagram);
        close(0, "project");
        return out.toString();
    }

    private void schema(Schema schema) {
        open(1, "schema", "name", schema.getName(), "catalog", schema.getCatalog());
        comments(2, schema);
        for (UserDataType type : schema.getUserDataTypes()) {
            // Precision goes through string() so a null precision is omitted, and flag() writes
            // "y" only when the type is virtual.
            open(2, "type", "name", type.getName(), "value_type", type.getValueType(), "precision", string(type.getPrecision()), "virtual", flag(type.isVirtual()));
            comments(3, type);
            text(3, "script", type.getScript());
            for (Column column : type.getColumns()) column(3, column);
            close(2, "type");
        }
        for (Sequence sequence : schema.getSequences()) {
            open(2, "sequence", "name", sequence.getName(), "options", sequence.getOptions());
            comments(3, sequence);
            close(2, "sequence");
        }
        for (Table table : schema.getTables()) table(table);
        for (View view : schema.getViews()) {
            open(2, "view", "name", view.getName());
            comments(3, view);
            text(3, "script", view.getScript());
            for (Column column : view.getAttributes()) column(3, column);
            close(2, "view");
        }
        for (Sql sql : schema.getFunctions()) sql("function", sql, null);
        for (Sql sql : schema.getProcedures()) sql("procedure", sql, null);
        // Functions and procedures pass a null table, which drops the attribute; a trigger carries
        // its owning table's name when it has one.
        for (Trigger trigger : schema.getTriggers()) sql("trigger", trigger, trigger.getOwningTable() == null ? null : trigger.getOwningTable().getName());
        close(1, "schema");
    }

    private void sql(String element, Sql sql, String table) {
        open(2, element, "name", sql.getName(), "table", table);
        comments(3, sql);
        text(3, "text", sql.getText());
        close(2, element);
    }

    private void table(Table table) {
        open(2, "table", "name", table.getName(), "options", table.getOptions(),
                "super_table", table.getSuperTable() == null ? null : table.getSuperTable().getName(), "discriminator", table.getSuperTableDiscriminator());
        comments(3, table);
        // Each chosen option becomes its own empty element with code and value attributes.
        table.getChosenOptions().forEach((code, value) -> empty(3, "option", "code", code, "value", value));
        for (Column column : table.getAttributes()) column(3, column);
        for (Index index : table.getIndexes()) {
            open(3, "index", "name", index.getName(), "type", index.getType().name());
            comments(4, index);
            for (Column column : index.getColumns()) empty(4, "column", "name", column.getName());
            close(3, "index");
        }
        for (ForeignKey fk : table.getForeignKeys()) {
            // The target is written by schema name and table name, and an action equal to noAction
            // is omitted through action().
            open(3, "fk", "name", fk.getName(), "to_schema", fk.getTargetEntity().getSchema().getName(), "to_table", fk.getTargetEntity().getName(),
                    "delete_action", action(fk.getDeleteAction()), "update_action", action(fk.getUpdateAction()), "virtual", flag(fk.isVirtual()));
            comments(4, fk);
            // Source and target columns are paired by position, so column i of the key links
            // source attribute i to target attribute i; the loop runs over the source count.
            for (int i = 0; i < fk.getSourceAttributes().size(); i++)
                empty(4, "column", "name", fk.getSourceAttributes().get(i).getName(), "pk", fk.getTargetAttributes().get(i).getName());
            close(3, "fk");
        }
        for (Constraint check : table.getConstraints()) {
            open(3, "constraint", "name", check.getName());
            comments(4, check);
            text(4, "text", check.getText());
            close(3, "constraint");
        }
        close(2, "table");
    }

    private void column(int depth, Column column) {
        // Length and decimal are omitted when null, options only when non-empty, and the to-do
        // value is written as its enum name.
        open(depth, "column", "name", column.getName(), "type", column.getType(), "length", string(column.getLength()), "decimal", string(column.getDecimal()),
                "mandatory", flag(column.isMandatory()), "unsigned", flag(column.isUnsigned()), "identity", column.getIdentity(),
                "default", column.getDefaultValue(), "options", column.getOptions().isEmpty() ? null : column.getOptions(),
                "todo", column.getToDo() == null ? null : column.getToDo().name());
        comments(depth + 1, column);
        // Sub-columns recurse one level deeper, so nested columns appear as nested column
        // elements.
        for (Column sub : column.getSubColumns()) column(depth + 1, sub);
        close(depth, "column");
    }

    private void layout(Diagram diagram) {
        open(1, "layout", "name", diagram.getName(), "show_schema", flag(diagram.isShowSchemaName()));
        for (Depict depict : diagram.getDepicts()) {
            // The depicted entity is read as a CompositeType to reach its attributes, schema and
            // name.
            CompositeType entity = (CompositeType) depict.getEntity();
            List<String> hidden = new ArrayList<>();
            // The columns that are not visible are stored, not the visible ones: attributes id,
            // name and price with only id visible give hidden="name,price".
            for (Column column : entity.getAttributes()) if (!depict.getVisibleAttributes().contains(column)) hidden.add(column.getName());
            // The coordinates are cast to int, which drops the fraction, e.g. an x of 12.7 is
            // written as "12".
            empty(2, "entity", "schema", entity.getSchema().getName(), "name", entity.getName(), "x", string((int) depict.getX()), "y", string((int) depict.getY()),
                    "hidden", hidden.isEmpty() ? null : String.join(",", hidden));
        }
        close(1, "layout");
    }

    /**
     * noAction maps to null so the default action leaves no attribute.
     */
    private static String action(ReferenceAction action) { return action == ReferenceAction.noAction ? null : action.name(); }

    /**
     * False maps to null, so only true flags are written, as "y".
     */
    private static String flag(boolean value) { return value ? "y" : null; }

    private static String string(Object value) { return value == null ? null : value.toString(); }

    /**
     * The comment comes first, then one tag element for each comment tag, all one level under the
     * unit.
     */
    private void comments(int depth, AbstractUnit unit) {
        text(depth, "comment", unit.getComment());
        for (String tag : unit.getCommentTags()) text(depth, "tag", tag);
    }

    private void text(int depth, String element, String text) {
        // A null text writes no element at all, not even an empty one.
        if (text == null) return;
        indent(depth).append('<').append(element).append('>').append(escape(text)).append("</").append(element).append(">\n");
    }

    private void open(int depth, String element, String... attributes) {
        tag(depth, element, attributes).append(">\n");
    }

    private void empty(int depth, String element, String... attributes) {
        tag(depth, element, attributes).append("/>\n");
    }

    private StringBuilder tag(int depth, String element, String... attributes) {
        indent(depth).append('<').append(element);
        // Attributes arrive as name/value pairs; the i + 1 bound ignores a trailing name without a
        // value, and null values are skipped, e.g. ("name", "a", "catalog", null) gives `
        // name="a"`.
        for (int i = 0; i + 1 < attributes.length; i += 2) {
            if (attributes[i + 1] != null) out.append(' ').append(attributes[i]).append("=\"").append(escape(attributes[i + 1])).append('"');
        }
        return out;
    }

    private void close(int depth, String element) {
        indent(depth).append("</").append(element).append(">\n");
    }

    private StringBuilder indent(int depth) {
        return out.append("\t".repeat(depth));
    }

    /**
     * Newline, carriage return and tab become character references, so they survive in attribute
     * values, where an XML parser would otherwise normalise them to spaces. The apostrophe needs
     * no escaping because all attributes are double-quoted.
     */
    private static String escape(String text) {
        StringBuilder escaped = new StringBuilder();
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&' -> escaped.append("&amp;");
                case '<' -> escaped.append("&lt;");
                case '>' -> escaped.append("&gt;");
                case '"' -> escaped.append("&quot;");
                case '\n' -> escaped.append("&#10;");
                case '\r' -> escaped.append("&#13;");
                case '\t' -> escaped.append("&#9;");
                default -> escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
