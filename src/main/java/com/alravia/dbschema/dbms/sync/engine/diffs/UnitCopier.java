/*
 * Reads, compares and copies model units for the sync engine. properties lists what a unit kind is
 * compared on, value turns each property into a comparable string, and assign writes one property
 * from a source unit onto a target. copy rebuilds a whole unit and its children under a parent of
 * the other model, and looks up referenced tables through findTable. Foreign key work goes through
 * the defer consumer so it can run once the tables it refers to exist. delete only marks units,
 * together with the foreign keys aimed at a deleted table.
 */
package com.alravia.dbschema.dbms.sync.engine.diffs;

import com.alravia.dbschema.diagram.model.AbstractUnit;
import com.alravia.dbschema.diagram.model.Drawing;
import com.alravia.dbschema.schema.Column;
import com.alravia.dbschema.schema.Constraint;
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
import com.alravia.dbschema.schema.security.DbPrincipal;
import com.alravia.dbschema.schema.security.PermissionPlan;
import com.alravia.dbschema.schema.security.PrincipalGrant;
import com.alravia.dbschema.schema.security.PrincipalRole;
import unnamed.ColumnTypeFormat;
import unnamed.CompositeType;
import unnamed.MergeOptions;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Copies units from one model into another, and reads and writes the properties a comparison
 * looks at. Foreign keys are handed to the deferral, because their target table may be copied
 * later in the same merge.
 */
public final class UnitCopier {
    /**
     * The private constructor keeps the static helper class from being instantiated.
     */
    private UnitCopier() {
    }

    /** The properties compared for the unit; "definition" stands for everything a drop and create would change. */
    public static List<String> properties(AbstractUnit unit) {
        // Each property named here has a matching case in both value and assign.
        if (unit instanceof Column) return List.of("type", "mandatory", "default", "identity", "comment");
        // Tables and schemas compare only their comment here; their columns, indexes and other
        // contents are compared through child pairs.
        if (unit instanceof Table || unit instanceof Schema) return List.of("comment");
        if (unit instanceof PrincipalGrant) return List.of("privileges", "grantOption");
        // An empty list means these kinds never produce a ChangeDiff; a UserDataType's script is
        // compared separately by SyncPair.
        if (unit instanceof UserDataType || unit instanceof Project || unit instanceof PermissionPlan || unit instanceof PrincipalRole) return List.of();
        // Every other kind (index, foreign key, constraint, view, sequence, trigger, function,
        // principal) compares one combined string built by definition.
        return List.of("definition");
    }

    /** The value of a property as compared: blanks squeezed, type names ignoring case. */
    public static String value(AbstractUnit unit, String property) {
        return switch (property) {
            case "comment" -> unit.getComment();
            // Lowercased, so "VARCHAR(10)" and "varchar(10)" count as equal.
            case "type" -> ((Column) unit).getTypeString(ColumnTypeFormat.ddl).toLowerCase(Locale.ROOT);
            case "mandatory" -> String.valueOf(((Column) unit).isMandatory());
            // Squeezed, so "'a'  ||   'b' " and "'a' || 'b'" count as equal.
            case "default" -> squeeze(((Column) unit).getDefaultValue());
            case "identity" -> String.valueOf(((Column) unit).isIdentity());
            // Joined in list order and uppercased: ["select","insert"] gives "SELECT,INSERT",
            // which differs from "INSERT,SELECT".
            case "privileges" -> String.join(",", ((PrincipalGrant) unit).getPrivileges()).toUpperCase(Locale.ROOT);
            case "grantOption" -> String.valueOf(((PrincipalGrant) unit).isGrantOption());
            // Any property without its own case, "definition" included, falls through to the
            // combined definition string.
            default -> definition(unit);
        };
    }

    private static String squeeze(String text) {
        // Null stays null, so two missing values compare equal through Objects.equals.
        return text == null ? null : text.trim().replaceAll("\\s+", " ");
    }

    private static String definition(AbstractUnit unit) {
        // The index type, then its column names in lowercase inside parentheses; the order of the
        // columns counts.
        if (unit instanceof Index index) return index.getType() + "(" + Index.columnNames(index.getColumns()).toLowerCase(Locale.ROOT) + ")";
        // Source columns, '>', the schema-qualified target table and its columns, all lowercased;
        // the delete and update actions are appended after the lowercasing, so their case counts.
        if (unit instanceof ForeignKey fk) return (Index.columnNames(fk.getSourceAttributes()) + ">" + fk.getTargetEntity().getNameWithSchemaName() + "("
                + Index.columnNames(fk.getTargetAttributes()) + ")").toLowerCase(Locale.ROOT) + fk.getDeleteAction() + "/" + fk.getUpdateAction();
        // Blanks in the check text are squeezed before comparing.
        if (unit instanceof Constraint check) return squeeze(check.getText());
        if (unit instanceof View view) return squeeze(view.getScript());
        if (unit instanceof Sequence sequence) return squeeze(sequence.getOptions());
        if (unit instanceof Sql sql) return squeeze(sql.getText());
        // Kind, squeezed options and database joined by '/'.
        if (unit instanceof DbPrincipal principal) return principal.getKind() + "/" + squeeze(principal.getOptions()) + "/" + principal.getDatabase();
        // A kind with no branch yields null on both sides, so it never shows a definition
        // difference.
        return null;
    }

    /** Sets the property of the target to its value in the source. */
    public static void assign(AbstractUnit target, AbstractUnit source, String property, Consumer<Runnable> defer) {
        switch (property) {
            case "comment" -> target.setComment(source.getComment());
            case "type" -> {
                Column t = (Column) target, s = (Column) source;
                // Type, length, decimal and unsigned travel together because value compares the
                // whole DDL type string.
                t.setType(s.getType());
                t.setLength(s.getLength());
                t.setDecimal(s.getDecimal());
                t.setUnsigned(s.isUnsigned());
            }
            case "mandatory" -> ((Column) target).setMandatory(((Column) source).isMandatory());
            case "default" -> ((Column) target).setDefaultValue(((Column) source).getDefaultValue());
            case "identity" -> ((Column) target).setIdentity(((Column) source).getIdentity());
            case "privileges" -> ((PrincipalGrant) target).setPrivileges(((PrincipalGrant) source).getPrivileges());
            case "grantOption" -> ((PrincipalGrant) target).setGrantOption(((PrincipalGrant) source).isGrantOption());
            // Properties without their own case go to assignDefinition, which leaves unit kinds it
            // has no branch for unchanged.
            default -> assignDefinition(target, source, defer);
        }
    }

    private static void assignDefinition(AbstractUnit target, AbstractUnit source, Consumer<Runnable> defer) {
        // Index columns are rebuilt from the target's own table by name, so the index refers to
        // target-model columns; a source column with no same-named column in the target table is
        // left out.
        if (target instanceof Index t && source instanceof Index s) {
            t.setType(s.getType());
            t.getColumns().clear();
            for (Column column : s.getColumns()) {
                Column match = t.getEntity().getAttribute(column.getName());
                if (match != null) t.getColumns().add(match);
            }
        } else if (target instanceof ForeignKey t && source instanceof ForeignKey s) {
            // Deferred because the referenced table may be created later in the same merge;
            // copyIndex passes a null defer, which only this branch would use.
            defer.accept(() -> {
                Table targetTable = findTable(t.getEntity().getSchema().getProject(), s.getTargetEntity());
                // With no counterpart table the key keeps its old target and columns.
                if (targetTable == null) return;
                t.setTargetEntity(targetTable);
                // Both lists are cleared together so copyFkColumns rebuilds them aligned by
                // position.
                t.getSourceAttributes().clear();
                t.getTargetAttributes().clear();
                copyFkColumns(s, t);
            });
        } else if (target instanceof Constraint t && source instanceof Constraint s) {
            t.setText(s.getText());
        } else if (target instanceof View t && source instanceof View s) {
            t.setScript(s.getScript());
        } else if (target instanceof Sequence t && source instanceof Sequence s) {
            t.setOptions(s.getOptions());
        } else if (target instanceof Sql t && source instanceof Sql s) {
            t.setText(s.getText());
        } else if (target instanceof DbPrincipal t && source instanceof DbPrincipal s) {
            t.setKind(s.getKind());
            t.setOptions(s.getOptions());
            t.setDatabase(s.getDatabase());
        }
    }

    /** The table of the project standing for the given one: same schema name (or the similar schema), same table name. */
    static Table findTable(Project project, Table table) {
        // getSimilarSchema resolves the matching schema in the project; without one there is no
        // table to find.
        Schema schema = project.getSimilarSchema(table.getSchema());
        return schema == null ? null : schema.getTable(table.getName());
    }

    private static void copyFkColumns(ForeignKey source, ForeignKey target) {
        // Source and target columns pair by position; a pair is added only when both names exist
        // in the target model, so the two lists stay aligned.
        for (int i = 0; i < source.getSourceAttributes().size(); i++) {
            Column from = target.getEntity().getAttribute(source.getSourceAttributes().get(i).getName());
            Column to = target.getTargetEntity().getAttribute(source.getTargetAttributes().get(i).getName());
            if (from != null && to != null) target.addColumns(from, to);
        }
    }

    /** Copies the source unit with everything it holds into the parent; returns the copy (null for a deferred foreign key). */
    public static AbstractUnit copy(AbstractUnit source, AbstractUnit parent, Consumer<Runnable> defer, MergeOptions options) {
        // Each case fires only when the parent has the matching kind; any other combination
        // reaches the default and throws.
        AbstractUnit copy = switch (source) {
            case Schema s when parent instanceof Project p -> copySchema(s, p, defer, options);
            case Table s when parent instanceof Schema p -> copyTable(s, p.createTable(s.getName()), defer, options);
            case View s when parent instanceof Schema p -> copyView(s, p.createView(s.getName()));
            case Column s when parent instanceof CompositeType p -> copyColumn(s, p.createColumn(s.getName(), s.getType()));
            case Index s when parent instanceof Table p -> copyIndex(s, p);
            case ForeignKey s when parent instanceof Table p -> {
                // The key is built later, so null is returned and the comment copying below is
                // skipped; copyForeignKey sets the comment itself.
                defer.accept(() -> copyForeignKey(s, p, options));
                yield null;
            }
            case Constraint s when parent instanceof Table p -> p.createConstraint(s.getName(), s.getText());
            case Sequence s when parent instanceof Schema p -> {
                Sequence sequence = p.createSequence(s.getName());
                sequence.setOptions(s.getOptions());
                yield sequence;
            }
            case Trigger s when parent instanceof Schema p -> {
                // The owning table is looked up by name in the new schema, which copySchema has
                // already filled with tables before it copies triggers.
                Trigger trigger = p.createTrigger(s.getName(), s.getOwningTable() == null ? null : p.getTable(s.getOwningTable().getName()));
                trigger.setText(s.getText());
                yield trigger;
            }
            case Sql s when parent instanceof Schema p -> {
                Sql sql = s.isProcedure() ? p.createProcedure(s.getName()) : p.createFunction(s.getName());
                sql.setText(s.getText());
                yield sql;
            }
            case UserDataType s when parent instanceof Schema p -> copyType(s, p.createUserDataType(s.getName()));
            case DbPrincipal s when parent instanceof PermissionPlan p -> copyPrincipal(s, p.createPrincipal(s.getName(), s.getKind()));
            case PrincipalRole s when parent instanceof DbPrincipal p -> p.createMemberOf(s.getName(), s.getDatabase());
            // getOrCreateGrant is keyed by object type and name, so copying a grant onto an
            // existing one updates it rather than adding another.
            case PrincipalGrant s when parent instanceof DbPrincipal p -> copyGrant(s, p.getOrCreateGrant(s.getObjectType(), s.getName()));
            default -> throw new IllegalArgumentException("Cannot copy " + source.getSymbolicName() + " " + source.getName() + " into " + parent);
        };
        if (copy != null) copy.setComment(source.getComment());
        if (copy != null) copy.setCommentTags(source.getCommentTags());
        return copy;
    }

    private static Schema copySchema(Schema source, Project project, Consumer<Runnable> defer, MergeOptions options) {
        Schema schema = project.createSchema(source.getName());
        schema.setCatalog(source.getCatalog());
        // Tables are copied before triggers so the Trigger case finds each owning table; foreign
        // keys inside tables are deferred past all of this.
        for (UserDataType type : source.getUserDataTypes()) copy(type, schema, defer, options);
        for (Sequence sequence : source.getSequences()) copy(sequence, schema, defer, options);
        for (Table table : source.getTables()) copy(table, schema, defer, options);
        for (View view : source.getViews()) copy(view, schema, defer, options);
        for (Sql sql : source.getFunctions()) copy(sql, schema, defer, options);
        for (Sql sql : source.getProcedures()) copy(sql, schema, defer, options);
        for (Trigger trigger : source.getTriggers()) copy(trigger, schema, defer, options);
        return schema;
    }

    private static Table copyTable(Table source, Table table, Consumer<Runnable> defer, MergeOptions options) {
        table.setOptions(source.getOptions());
        // Columns come before indexes, constraints and foreign keys, which look columns up by name
        // in this table.
        for (Column column : source.getAttributes()) copy(column, table, defer, options);
        for (Index index : source.getIndexes()) copy(index, table, defer, options);
        for (Constraint check : source.getConstraints()) copy(check, table, defer, options);
        for (ForeignKey fk : source.getForeignKeys()) copy(fk, table, defer, options);
        // When the merge options carry a Drawing, each new table is attached to it.
        if (options != null && options.getDiagram() instanceof Drawing drawing) drawing.attach(table);
        return table;
    }

    private static View copyView(View source, View view) {
        view.setScript(source.getScript());
        for (Column column : source.getAttributes()) copyColumn(column, view.createColumn(column.getName(), column.getType()));
        return view;
    }

    private static Column copyColumn(Column source, Column column) {
        column.setLength(source.getLength());
        column.setDecimal(source.getDecimal());
        column.setUnsigned(source.isUnsigned());
        column.setMandatory(source.isMandatory());
        column.setIdentity(source.getIdentity());
        column.setDefaultValue(source.getDefaultValue());
        column.setOptions(source.getOptions());
        column.setToDo(source.getToDo());
        column.setComment(source.getComment());
        // Sub-columns are copied recursively with the same rules.
        for (Column sub : source.getSubColumns()) copyColumn(sub, column.createSubColumn(sub.getName(), sub.getType()));
        return column;
    }

    private static Index copyIndex(Index source, Table table) {
        Index index = table.createIndex(source.getName(), source.getType());
        // Reuses the definition copy so the index picks up this table's columns by name.
        assignDefinition(index, source, null);
        return index;
    }

    private static void copyForeignKey(ForeignKey source, Table table, MergeOptions options) {
        Table target = findTable(table.getSchema().getProject(), source.getTargetEntity());
        // The key is skipped when its referenced table has no counterpart or a key of that name
        // already exists, so running the deferral again adds no duplicate.
        if (target == null || table.getForeignKeys().getByName(source.getName()) != null) return;
        ForeignKey fk = table.createForeignKey(source.getName(), target);
        copyFkColumns(source, fk);
        fk.setDeleteAction(source.getDeleteAction());
        fk.setUpdateAction(source.getUpdateAction());
        // The new key is virtual if the source key was, or if the merge options ask for virtual
        // keys.
        fk.setVirtual(source.isVirtual() || (options != null && options.isAsVirtual()));
        fk.setComment(source.getComment());
    }

    private static UserDataType copyType(UserDataType source, UserDataType type) {
        type.setScript(source.getScript());
        type.setValueType(source.getValueType());
        type.setPrecision(source.getPrecision());
        type.setVirtual(source.isVirtual());
        for (Column column : source.getColumns()) copyColumn(column, type.createColumn(column.getName(), column.getType()));
        return type;
    }

    private static DbPrincipal copyPrincipal(DbPrincipal source, DbPrincipal principal) {
        principal.setOptions(source.getOptions());
        principal.setDatabase(source.getDatabase());
        // Role memberships are recreated by name and database, then grants are copied one by one.
        for (PrincipalRole role : source.getMemberOf()) principal.createMemberOf(role.getName(), role.getDatabase());
        for (PrincipalGrant grant : source.getGrants()) copyGrant(grant, principal.getOrCreateGrant(grant.getObjectType(), grant.getName()));
        return principal;
    }

    private static PrincipalGrant copyGrant(PrincipalGrant source, PrincipalGrant grant) {
        grant.setPrivileges(source.getPrivileges());
        grant.setGrantOption(source.isGrantOption());
        return grant;
    }

    /** Marks the unit for deletion; a table takes the foreign keys pointing at it along. */
    public static void delete(AbstractUnit unit) {
        // Units are only marked; a deleted table also marks every foreign key in the project that
        // targets it, so no key is left pointing at a removed table.
        unit.markForDeletion();
        if (unit instanceof Table table) {
            for (CompositeType other : table.getSchema().getProject().getAllEntities())
                for (ForeignKey fk : other.getRelations()) if (fk.getTargetEntity() == table) fk.markForDeletion();
        }
    }
}
