/*
 * Builds and changes the project model from SQL DDL text. splitAndParse splits a script and passes
 * each statement to parse. That method first tries regular expressions for function, procedure,
 * trigger and type bodies, schema comments and CREATE DATABASE. Anything else is parsed with
 * JSqlParser and dispatched by statement type, and a statement that returns false or throws is
 * added to the unparsed list. Foreign keys are only queued as PendingKey entries, and tables
 * replaced by a repeated CREATE TABLE are remembered, so generateForeignKeys must run after the
 * whole script to create the keys and relink keys that point into the redefined tables.
 * Identifiers pass through name(), which strips quotes or folds case as the DBMS definition asks.
 */
package com.alravia.dbschema.sql.parser;

import com.alravia.dbschema.dbms.Dbms;
import com.alravia.dbschema.dbms.DbmsTypes;
import com.alravia.dbschema.schema.Column;
import com.alravia.dbschema.schema.Constraint;
import com.alravia.dbschema.schema.ForeignKey;
import com.alravia.dbschema.schema.Index;
import com.alravia.dbschema.schema.IndexType;
import com.alravia.dbschema.schema.Project;
import com.alravia.dbschema.schema.Schema;
import com.alravia.dbschema.schema.Table;
import com.alravia.dbschema.schema.View;
import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.alter.Alter;
import net.sf.jsqlparser.statement.alter.AlterExpression;
import net.sf.jsqlparser.statement.comment.Comment;
import net.sf.jsqlparser.statement.create.index.CreateIndex;
import net.sf.jsqlparser.statement.create.schema.CreateSchema;
import net.sf.jsqlparser.statement.create.sequence.CreateSequence;
import net.sf.jsqlparser.statement.create.table.CheckConstraint;
import net.sf.jsqlparser.statement.create.table.ColDataType;
import net.sf.jsqlparser.statement.create.table.ColumnDefinition;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import net.sf.jsqlparser.statement.create.table.ForeignKeyIndex;
import net.sf.jsqlparser.statement.create.view.CreateView;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.drop.Drop;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.update.Update;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import unnamed.CompositeType;
import unnamed.ReferenceAction;
import unnamed.SqlStatementSplitter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds model units from SQL DDL: CREATE/ALTER/DROP of schemas, tables, indexes, views and
 * sequences, COMMENT ON (schema comments too), and the texts of functions, procedures, triggers and types. Statements are
 * parsed with JSqlParser; a statement it cannot read, or DDL this parser does not apply, is kept
 * as unparsed. Queries and data changes are skipped. Foreign keys are collected and added by
 * generateForeignKeys(), once every table is known. A CREATE TABLE of an existing table redefines it.
 */
public class DDLParser {
    private static final Logger LOG = LogManager.getLogger(DDLParser.class);
    /**
     * Group 1 is the kind and group 2 the possibly qualified name with its quote characters;
     * matches() with the trailing .* and the s flag requires the whole statement to start this way
     * across lines, e.g. "CREATE OR REPLACE FUNCTION app.total(...)" gives "FUNCTION" and
     * "app.total".
     */
    private static final Pattern CODE = Pattern.compile(
            "(?is)\\s*create\\s+(?:or\\s+replace\\s+)?(?:definer\\s*=\\s*\\S+\\s+)?(function|procedure|trigger|type)\\s+((?:[\\w\"`\\[\\]]+\\.)?[\\w\"`\\[\\]]+).*");
    /**
     * Splits a type name that carries its own arguments: "varchar(20) binary" gives "varchar",
     * "20", no second number, and "binary"; "decimal(10,2)" gives 10 and 2.
     */
    private static final Pattern TYPE_WITH_ARGUMENTS = Pattern.compile("(?s)(.*?)\\s*\\(\\s*(\\d+)\\s*(?:,\\s*(\\d+)\\s*)?\\)\\s*(.*)");
    /** The schema comments the program writes: PostgreSQL's COMMENT ON SCHEMA and MariaDB's ALTER DATABASE ... COMMENT. */
    private static final Pattern SCHEMA_COMMENT = Pattern.compile(
            "(?is)\\s*(?:comment\\s+on\\s+schema|alter\\s+database)\\s+([\\w\"`]+)\\s+(?:is|comment)\\s+(null|'(?:[^']|'')*')\\s*;?\\s*");
    /** MariaDB's CREATE DATABASE, which the program writes for a schema. */
    private static final Pattern CREATE_DATABASE = Pattern.compile("(?is)\\s*create\\s+database\\s+(?:if\\s+not\\s+exists\\s+)?([\\w\"`]+)\\s*;?\\s*");
    /**
     * Used with find(), so the first "on" followed by a name wins, e.g. "BEFORE INSERT ON
     * app.orders FOR EACH ROW" gives "app.orders".
     */
    private static final Pattern TRIGGER_TABLE = Pattern.compile("(?is)\\bon\\s+((?:[\\w\"`\\[\\]]+\\.)?[\\w\"`\\[\\]]+)");

    private final Project project;
    private final Dbms dbms;
    private final DbmsTypes types;
    /**
     * Kept in the order the statements failed, each as the text that was passed in.
     */
    private final List<String> unparsed = new ArrayList<>();
    private final List<PendingKey> pendingKeys = new ArrayList<>();
    /**
     * An identity set, so membership is by object reference whatever Table.equals says; entries
     * are added by createTable and cleared by relinkRedefined.
     */
    private final Set<Table> redefined = Collections.newSetFromMap(new IdentityHashMap<>());

    /** An unknown DBMS of the project throws IllegalArgumentException. */
    public DDLParser(Project project) {
        this.project = project;
        this.dbms = Dbms.get(project.getDbId());
        this.types = dbms.getTypes();
    }

    /** The statements kept unparsed, as written. */
    public List<String> getUnparsedStatements() { return unparsed; }

    /** Splits the script into statements and applies each one. */
    public void splitAndParse(String sql) {
        // The splitter is created for the project's DBMS id, so each DBMS's splitting rules apply.
        for (String statement : new SqlStatementSplitter(project.getDbId()).split(sql)) parse(statement);
    }

    /** Applies one statement; false when it is kept unparsed. */
    public boolean parse(String text) {
        boolean done;
        try {
            // RuntimeException is caught too, so an IllegalStateException from requireTable,
            // columns or dropConstraint marks only this statement as unparsed and the script goes
            // on; changes made before the throw are not undone.
            done = apply(text);
        } catch (JSQLParserException | RuntimeException e) {
            LOG.debug("Cannot parse: {}", text, e);
            done = false;
        }
        if (!done) unparsed.add(text);
        return done;
    }

    public void logUnparsedStatements() {
        for (String statement : unparsed) LOG.warn("Unparsed statement:\n{}", statement);
    }

    private boolean apply(String text) throws JSQLParserException {
        // Bodies of functions, procedures, triggers and types are matched before JSqlParser sees
        // them, so they are stored as whole texts.
        Matcher code = CODE.matcher(text);
        if (code.matches()) return applyCode(code, text);
        Matcher schemaComment = SCHEMA_COMMENT.matcher(text);
        if (schemaComment.matches()) {
            // A literal NULL clears the schema's comment; otherwise the quoted literal is
            // unquoted, with '' turned back into '.
            schema(schemaComment.group(1)).setComment(schemaComment.group(2).equalsIgnoreCase("null") ? null : unquoteString(schemaComment.group(2)));
            return true;
        }
        Matcher database = CREATE_DATABASE.matcher(text);
        if (database.matches()) return project.getOrCreateSchema(name(database.group(1))) != null;
        List<Statement> statements = CCJSqlParserUtil.parseStatements(text);
        // A single statement keeps the original text, which views and sequences store; when the
        // text holds several, each gets JSqlParser's own rendering instead.
        if (statements.size() == 1) return apply(statements.get(0), text);
        boolean all = true;
        // The &= keeps applying the remaining statements after a failure, but any one failure
        // makes the whole text count as unparsed.
        for (Statement statement : statements) all &= apply(statement, statement.toString());
        return all;
    }

    private boolean apply(Statement statement, String text) {
        // Queries and data changes yield true, so they count as handled and are not listed as
        // unparsed; any other statement type yields false.
        return switch (statement) {
            case CreateTable create -> createTable(create);
            case CreateIndex create -> createIndex(create);
            case Alter alter -> alter(alter);
            case CreateView create -> createView(create, text);
            case CreateSequence create -> createSequence(create, text);
            case CreateSchema create -> {
                project.getOrCreateSchema(name(create.getSchemaName()));
                yield true;
            }
            case Comment comment -> comment(comment);
            case Drop drop -> drop(drop);
            case Select ignored -> true;
            case Insert ignored -> true;
            case Update ignored -> true;
            case Delete ignored -> true;
            default -> false;
        };
    }

    // ---- names

    /** The identifier without its quotes; unquoted ones are folded where the DBMS folds them. */
    private String name(String raw) {
        if (raw == null) return null;
        String name = raw.trim();
        // Quotes are stripped only when the same kind encloses both ends and the name is longer
        // than one character, keeping the inner case, e.g. "\"Order\"" and "[Order]" both give
        // Order.
        if (name.length() > 1 && (name.startsWith("\"") && name.endsWith("\"") || name.startsWith("`") && name.endsWith("`") || name.startsWith("[") && name.endsWith("]"))) {
            return name.substring(1, name.length() - 1);
        }
        // An unquoted name is lower-cased only when the DBMS definition says identifierCase is
        // "lower", e.g. ORDERS gives orders.
        return "lower".equals(dbms.def("identifierCase")) ? name.toLowerCase(Locale.ROOT) : name;
    }

    private Schema schema(String rawName) {
        // A named schema is looked up or created; without a name the first schema is used, and
        // with no schema at all one is created from the defaultSchema definition, passing the
        // project name as the second argument.
        if (rawName != null) return project.getOrCreateSchema(name(rawName));
        if (!project.getSchemas().isEmpty()) return project.getSchemas().get(0);
        return project.createSchema(dbms.def("defaultSchema", project.getName()));
    }

    private Table table(net.sf.jsqlparser.schema.Table table) {
        // An unqualified table in a project with more than one schema is searched across all
        // schemas; the result may be null when no schema holds it.
        Schema schema = table.getSchemaName() == null && project.getSchemas().size() > 1 ? findSchemaOfTable(name(table.getName())) : schema(table.getSchemaName());
        return schema.getTable(name(table.getName()));
    }

    private Schema findSchemaOfTable(String tableName) {
        // The first schema that has the name wins; with no match this falls back to schema(null),
        // i.e. the first schema.
        for (Schema schema : project.getSchemas()) if (schema.getTable(tableName) != null) return schema;
        return schema(null);
    }

    private Table requireTable(net.sf.jsqlparser.schema.Table table) {
        Table found = table(table);
        if (found == null) throw new IllegalStateException("Unknown table " + table);
        return found;
    }

    private List<Column> columns(Table table, List<String> names) {
        List<Column> columns = new ArrayList<>();
        for (String raw : names) {
            // A trailing ASC or DESC is removed before lookup, e.g. "price DESC" gives price; a
            // missing column throws.
            String name = name(raw.replaceAll("(?i)\\s+(asc|desc)$", ""));
            Column column = table.getAttribute(name);
            if (column == null) throw new IllegalStateException(table.getName() + " has no column " + name);
            columns.add(column);
        }
        return columns;
    }

    /**
     * The table name, each column name and the suffix joined by underscores, e.g. orders with
     * customer_id and "fkey" gives orders_customer_id_fkey.
     */
    private String defaultName(Table table, List<String> columns, String suffix) {
        StringBuilder name = new StringBuilder(table.getName());
        for (String column : columns) name.append('_').append(name(column));
        return name.append('_').append(suffix).toString();
    }

    // ---- tables

    private boolean createTable(CreateTable create) {
        // A CREATE TABLE without column definitions returns false and so is kept unparsed.
        if (create.getColumnDefinitions() == null) return false;
        Schema schema = schema(create.getTable().getSchemaName());
        String name = name(create.getTable().getName());
        Table table = schema.getTable(name);
        if (table != null) {
            // With IF NOT EXISTS an existing table is left untouched.
            if (create.isIfNotExists()) return true;
            // The existing table object is emptied in place rather than replaced, so units that
            // hold this object still hold it; keys from other tables into it are relinked later
            // through redefined.
            table.getAttributes().clear();
            table.getIndexes().clear();
            table.getForeignKeys().clear();
            table.getConstraints().clear();
            redefined.add(table);
        } else {
            table = schema.createTable(name);
        }
        for (ColumnDefinition definition : create.getColumnDefinitions()) addColumn(table, definition);
        if (create.getIndexes() != null) for (net.sf.jsqlparser.statement.create.table.Index index : create.getIndexes()) addIndex(table, index);
        List<String> options = create.getTableOptionsStrings();
        // Options are joined by spaces and the spaces around "=" removed, e.g. "ENGINE = InnoDB"
        // gives ENGINE=InnoDB.
        if (options != null && !options.isEmpty()) table.setOptions(String.join(" ", options).replaceAll("\\s*=\\s*", "="));
        return true;
    }

    private void addColumn(Table table, ColumnDefinition definition) {
        Column column = table.createColumn(name(definition.getColumnName()), null);
        setType(column, definition.getColDataType());
        applySpecs(table, column, definition.getColumnSpecs() == null ? List.of() : definition.getColumnSpecs());
    }

    private void setType(Column column, ColDataType type) {
        String typeName = type.getDataType().trim();
        // A trailing " UNSIGNED" in the type name, in any case, sets the flag and is cut off
        // before normalising.
        if (typeName.toUpperCase(Locale.ROOT).endsWith(" UNSIGNED")) {
            column.setUnsigned(true);
            typeName = typeName.substring(0, typeName.length() - " UNSIGNED".length());
        }
        List<String> arguments = type.getArgumentsStringList();
        Matcher inline = TYPE_WITH_ARGUMENTS.matcher(typeName);
        // Arguments written inside the type name are used only when JSqlParser gave none; the name
        // is rebuilt from the text before and after the parentheses.
        if ((arguments == null || arguments.isEmpty()) && inline.matches()) {
            arguments = inline.group(3) == null ? List.of(inline.group(2)) : List.of(inline.group(2), inline.group(3));
            typeName = (inline.group(1) + " " + inline.group(4)).trim();
        }
        column.setType(types.normalize(typeName));
        // Length and decimal are reset first, so a redefinition without arguments clears the old
        // values.
        column.setLength(null);
        column.setDecimal(null);
        // Only numeric arguments count: (10,2) gives length 10 and decimal 2, while a non-numeric
        // first argument leaves both null.
        if (arguments != null && !arguments.isEmpty() && arguments.get(0).matches("\\d+")) {
            column.setLength(Integer.valueOf(arguments.get(0)));
            if (arguments.size() > 1 && arguments.get(1).matches("\\d+")) column.setDecimal(Integer.valueOf(arguments.get(1)));
        }
    }

    /** Reads NOT NULL, DEFAULT, identity, inline keys, REFERENCES, CHECK and COMMENT from the words after the type. */
    private void applySpecs(Table table, Column column, List<String> specs) {
        List<String> words = new ArrayList<>(specs);
        String constraintName = null;
        for (int i = 0; i < words.size(); i++) {
            String word = words.get(i).toUpperCase(Locale.ROOT);
            // The next word is upper-cased for comparison and is "" after the last word.
            String next = i + 1 < words.size() ? words.get(i + 1).toUpperCase(Locale.ROOT) : "";
            switch (word) {
                case "NOT" -> {
                    if (next.equals("NULL")) {
                        column.setMandatory(true);
                        // Skips the NULL that was consumed with NOT.
                        i++;
                    }
                }
                case "NULL" -> column.setMandatory(false);
                case "UNSIGNED" -> column.setUnsigned(true);
                case "DEFAULT" -> {
                    StringBuilder value = new StringBuilder();
                    int j = i + 1;
                    while (j < words.size() && !isSpecStart(words, j)) value.append(value.isEmpty() || words.get(j).startsWith("(") ? "" : " ").append(words.get(j++));
                    column.setDefaultValue(value.toString());
                    // j - 1 because the loop's i++ then lands on the first word after the value.
                    i = j - 1;
                }
                // The word is stored as written, keeping its case.
                case "AUTO_INCREMENT", "AUTOINCREMENT", "IDENTITY" -> column.setIdentity(words.get(i));
                case "GENERATED" -> {
                    // The identity text runs from GENERATED to the word IDENTITY: first an
                    // exact-case search over all words, then a case-insensitive search from here,
                    // and the last word when neither finds it, e.g. "GENERATED ALWAYS AS IDENTITY"
                    // is kept whole.
                    int end = words.indexOf("IDENTITY") >= 0 ? words.indexOf("IDENTITY") : indexIgnoreCase(words, "identity", i);
                    if (end < 0) end = words.size() - 1;
                    column.setIdentity(String.join(" ", words.subList(i, end + 1)));
                    i = end;
                }
                case "CONSTRAINT" -> {
                    // continue skips the reset at the loop's end, so the name applies only to the
                    // spec right after it.
                    constraintName = name(words.get(++i));
                    continue;
                }
                case "PRIMARY" -> {
                    // The default name is table_pkey; i++ skips the KEY word, and a primary key
                    // column is made mandatory.
                    Index pk = table.createIndex(constraintName != null ? constraintName : table.getName() + "_pkey", IndexType.PRIMARY_KEY);
                    pk.getColumns().add(column);
                    column.setMandatory(true);
                    i++;
                }
                // The default name is table_column_key, e.g. users_email_key.
                case "UNIQUE" -> table.createIndex(constraintName != null ? constraintName : table.getName() + "_" + column.getName() + "_key", IndexType.UNIQUE_KEY).getColumns().add(column);
                case "REFERENCES" -> {
                    String target = words.get(++i);
                    List<String> targetColumns = new ArrayList<>();
                    // A word starting with "(" after the target is read as the target column list,
                    // e.g. REFERENCES app.customers (id) gives target {app, customers} and columns
                    // [id].
                    if (i + 1 < words.size() && words.get(i + 1).startsWith("(")) {
                        for (String part : words.get(++i).replaceAll("[()]", "").split(",")) targetColumns.add(part.trim());
                    }
                    PendingKey key = new PendingKey(table, constraintName != null ? constraintName : table.getName() + "_" + column.getName() + "_fkey", List.of(column.getName()), schemaAndName(target), targetColumns);
                    // readActions returns the index after the actions; the - 1 offsets the loop's
                    // i++.
                    i = readActions(words, i + 1, key) - 1;
                    pendingKeys.add(key);
                }
                case "CHECK" -> {
                    // The single word after CHECK is taken as the condition, with its outer
                    // parentheses removed.
                    String condition = words.get(++i);
                    table.createConstraint(constraintName != null ? constraintName : table.getName() + "_" + column.getName() + "_check", stripParentheses(condition));
                }
                case "COMMENT" -> column.setComment(unquoteString(words.get(++i)));
                default -> {
                }
            }
            // Clears the name after each spec, so a CONSTRAINT name never reaches a later spec.
            constraintName = null;
        }
    }

    private static int indexIgnoreCase(List<String> words, String word, int from) {
        for (int i = from; i < words.size(); i++) if (words.get(i).equalsIgnoreCase(word)) return i;
        return -1;
    }

    /**
     * These words end a DEFAULT value or a referential action, since each begins a new spec.
     */
    private static boolean isSpecStart(List<String> words, int i) {
        String word = words.get(i).toUpperCase(Locale.ROOT);
        return switch (word) {
            case "NOT", "NULL", "PRIMARY", "UNIQUE", "REFERENCES", "CHECK", "COMMENT", "AUTO_INCREMENT", "GENERATED", "CONSTRAINT", "ON", "COLLATE" -> true;
            default -> false;
        };
    }

    private String[] schemaAndName(String qualified) {
        // Names stay raw here, and name() is applied later: "app.orders" gives {app, orders}, and
        // "orders" gives {null, orders}.
        String[] parts = qualified.split("\\.");
        return parts.length > 1 ? new String[]{parts[0], parts[1]} : new String[]{null, parts[0]};
    }

    /** Reads ON DELETE / ON UPDATE actions starting at the index; returns the index after them. */
    private static int readActions(List<String> words, int i, PendingKey key) {
        // Loops while the current word is ON and a word follows it.
        while (i + 2 < words.size() + 1 && i < words.size() && words.get(i).equalsIgnoreCase("ON") && i + 1 < words.size()) {
            // A second word of DELETE sets the delete action; any other word sets the update
            // action.
            boolean delete = words.get(i + 1).equalsIgnoreCase("DELETE");
            int j = i + 2;
            StringBuilder action = new StringBuilder();
            while (j < words.size() && !words.get(j).equalsIgnoreCase("ON") && !isSpecStart(words, j)) action.append(action.isEmpty() ? "" : " ").append(words.get(j++));
            if (delete) key.deleteAction = ReferenceAction.fromSql(action.toString());
            else key.updateAction = ReferenceAction.fromSql(action.toString());
            i = j;
        }
        return i;
    }

    /** A check's condition in the form this parser gives it: as the SQL parser writes it, without parentheses around all of it. */
    public static String checkText(String condition) {
        try {
            // A condition JSqlParser cannot read falls back to its raw text, still with the outer
            // parentheses removed.
            return stripParentheses(CCJSqlParserUtil.parseCondExpression(condition).toString());
        } catch (JSQLParserException e) {
            return stripParentheses(condition);
        }
    }

    /** The text without the pair of parentheses around all of it, where it has one. */
    private static String stripParentheses(String text) {
        String trimmed = text.trim();
        int depth = 0;
        // Depth is tracked over all but the last character; if it returns to zero earlier, the
        // first parenthesis is not the outer pair, or there is none, so the text is returned as it
        // is, e.g. "(a) or (b)" or "a > 0".
        for (int i = 0; i < trimmed.length() - 1; i++) {
            depth += trimmed.charAt(i) == '(' ? 1 : trimmed.charAt(i) == ')' ? -1 : 0;
            if (depth == 0) return trimmed;
        }
        // Reached when the opening parenthesis stays open until the last character, e.g. "(a > 0)"
        // gives "a > 0"; an empty text stays empty.
        return trimmed.endsWith(")") ? trimmed.substring(1, trimmed.length() - 1).trim() : trimmed;
    }

    private static String unquoteString(String text) {
        String trimmed = text.trim();
        // A quoted literal loses its quotes and has '' turned back into ', e.g. 'it''s' gives
        // it's; anything else is returned trimmed.
        return trimmed.length() > 1 && trimmed.startsWith("'") && trimmed.endsWith("'") ? trimmed.substring(1, trimmed.length() - 1).replace("''", "'") : trimmed;
    }

    private void addIndex(Table table, net.sf.jsqlparser.statement.create.table.Index index) {
        String constraintName = index.getName() == null ? null : name(index.getName());
        if (index instanceof ForeignKeyIndex fk) {
            // A table-level foreign key is only queued; without a name it gets the columns plus
            // "fkey", and the target schema may be null.
            PendingKey key = new PendingKey(table, constraintName != null ? constraintName : defaultName(table, fk.getColumnsNames(), "fkey"),
                    fk.getColumnsNames(), new String[]{fk.getTable().getSchemaName(), fk.getTable().getName()},
                    fk.getReferencedColumnNames() == null ? List.of() : fk.getReferencedColumnNames());
            key.deleteAction = ReferenceAction.fromSql(fk.getOnDeleteReferenceOption());
            key.updateAction = ReferenceAction.fromSql(fk.getOnUpdateReferenceOption());
            pendingKeys.add(key);
        } else if (index instanceof CheckConstraint check) {
            // An unnamed check is numbered from the current count, e.g. with two checks already
            // present on orders the new one is orders_check3.
            table.createConstraint(constraintName != null ? constraintName : table.getName() + "_check" + (table.getConstraints().size() + 1),
                    stripParentheses(check.getExpression().toString()));
        } else {
            String type = index.getType() == null ? "" : index.getType().toUpperCase(Locale.ROOT);
            // The type text decides the kind: PRIMARY gives a primary key, UNIQUE a unique key,
            // and anything else a normal index named with the suffix idx.
            IndexType indexType = type.startsWith("PRIMARY") ? IndexType.PRIMARY_KEY : type.startsWith("UNIQUE") ? IndexType.UNIQUE_KEY : IndexType.NORMAL;
            String name = constraintName != null ? constraintName
                    : indexType == IndexType.PRIMARY_KEY ? table.getName() + "_pkey" : defaultName(table, index.getColumnsNames(), indexType == IndexType.UNIQUE_KEY ? "key" : "idx");
            Index created = table.createIndex(name, indexType);
            created.getColumns().addAll(columns(table, index.getColumnsNames()));
            // Every primary key column is made mandatory, as with an inline PRIMARY KEY.
            if (indexType == IndexType.PRIMARY_KEY) for (Column column : created.getColumns()) column.setMandatory(true);
        }
    }

    private boolean createIndex(CreateIndex create) {
        Table table = requireTable(create.getTable());
        net.sf.jsqlparser.statement.create.table.Index index = create.getIndex();
        // CREATE UNIQUE INDEX gives UNIQUE_INDEX, a different type from the UNIQUE_KEY of a table
        // constraint.
        boolean unique = index.getType() != null && index.getType().toUpperCase(Locale.ROOT).contains("UNIQUE");
        String name = index.getName() != null ? name(index.getName()) : defaultName(table, index.getColumnsNames(), "idx");
        Index created = table.createIndex(name, unique ? IndexType.UNIQUE_INDEX : IndexType.NORMAL);
        created.getColumns().addAll(columns(table, index.getColumnsNames()));
        return true;
    }

    private boolean alter(Alter alter) {
        Table table = requireTable(alter.getTable());
        for (AlterExpression expression : alter.getAlterExpressions()) {
            // Stops at the first unsupported expression and returns false; earlier expressions of
            // the same ALTER stay applied.
            if (!alter(table, expression)) return false;
        }
        return true;
    }

    private boolean alter(Table table, AlterExpression expression) {
        switch (expression.getOperation()) {
            case ADD -> {
                if (expression.getIndex() != null) addIndex(table, expression.getIndex());
                else if (expression.getColDataTypeList() != null) for (ColumnDefinition definition : expression.getColDataTypeList()) addColumn(table, definition);
                else return false;
            }
            case ALTER, MODIFY, CHANGE -> {
                if (expression.getColDataTypeList() == null) return false;
                for (ColumnDefinition definition : expression.getColDataTypeList()) {
                    // CHANGE supplies the old name; ALTER and MODIFY find the column by the name
                    // in the definition.
                    String oldName = expression.getColOldName() != null ? expression.getColOldName() : definition.getColumnName();
                    Column column = table.getAttribute(name(oldName));
                    if (column == null) throw new IllegalStateException(table.getName() + " has no column " + oldName);
                    column.setName(name(definition.getColumnName()));
                    // Only the parts present in the definition are applied, and a new type also
                    // resets length and decimal.
                    if (definition.getColDataType() != null) setType(column, definition.getColDataType());
                    if (definition.getColumnSpecs() != null) applySpecs(table, column, definition.getColumnSpecs());
                }
            }
            case DROP -> {
                if (expression.getColumnName() != null) {
                    Column column = table.getAttribute(name(expression.getColumnName()));
                    if (column == null) throw new IllegalStateException(table.getName() + " has no column " + expression.getColumnName());
                    dropColumn(table, column);
                } else if (expression.getConstraintName() != null || expression.getIndex() != null) {
                    // The name comes from the constraint name if there is one, otherwise from the
                    // dropped index.
                    dropConstraint(table, name(expression.getConstraintName() != null ? expression.getConstraintName() : expression.getIndex().getName()));
                } else {
                    return false;
                }
            }
            // Removes every primary key index of the table.
            case DROP_PRIMARY_KEY -> table.getIndexes().removeIf(index -> index.getType() == IndexType.PRIMARY_KEY);
            case DROP_FOREIGN_KEY, DROP_UNIQUE -> dropConstraint(table, name(expression.getConstraintName()));
            case RENAME -> {
                Column column = table.getAttribute(name(expression.getColOldName()));
                if (column == null) throw new IllegalStateException(table.getName() + " has no column " + expression.getColOldName());
                column.rename(name(expression.getColumnName()));
            }
            case RENAME_TABLE -> table.rename(name(expression.getNewTableName()));
            default -> {
                return false;
            }
        }
        return true;
    }

    private void dropColumn(Table table, Column column) {
        // Any index or own foreign key that contains the dropped column is removed with it.
        table.getAttributes().remove(column);
        table.getIndexes().removeIf(index -> index.getColumns().contains(column));
        table.getForeignKeys().removeIf(fk -> fk.getSourceAttributes().contains(column));
    }

    private void dropConstraint(Table table, String name) {
        // The non-short-circuit | searches every list and removes every match, including this
        // table's queued keys, so a name found in any one list counts.
        boolean removed = table.getForeignKeys().removeIf(fk -> fk.getName().equalsIgnoreCase(name))
                | table.getIndexes().removeIf(index -> index.getName().equalsIgnoreCase(name))
                | table.getConstraints().removeIf(check -> check.getName().equalsIgnoreCase(name))
                | pendingKeys.removeIf(key -> key.table == table && key.name.equalsIgnoreCase(name));
        if (!removed) throw new IllegalStateException(table.getName() + " has no constraint " + name);
    }

    // ---- other units

    private boolean createView(CreateView create, String text) {
        Schema schema = schema(create.getView().getSchemaName());
        String name = name(create.getView().getName());
        // An existing view is reused: its script is replaced and its columns rebuilt.
        View view = schema.getViews().getByName(name);
        if (view == null) view = schema.createView(name);
        view.setScript(text);
        view.getAttributes().clear();
        if (create.getColumnNames() != null) for (net.sf.jsqlparser.schema.Column column : create.getColumnNames()) view.createColumn(name(column.getColumnName()), "");
        // without a column list the columns are the names of the select list: the alias, else the column's name
        else if (create.getSelect() instanceof PlainSelect select) for (SelectItem<?> item : select.getSelectItems()) {
            // A select item with neither an alias nor a plain column, e.g. count(*), adds no
            // column.
            String column = item.getAlias() != null ? item.getAlias().getName()
                    : item.getExpression() instanceof net.sf.jsqlparser.schema.Column named ? named.getColumnName() : null;
            if (column != null) view.createColumn(name(column), "");
        }
        return true;
    }

    private boolean createSequence(CreateSequence create, String text) {
        Schema schema = schema(create.getSequence().getSchemaName());
        String name = name(create.getSequence().getName());
        // The options are the text after the sequence name, e.g. "CREATE SEQUENCE s START WITH 1"
        // gives "START WITH 1"; nothing after the name gives null.
        Matcher options = Pattern.compile("(?is)create\\s+sequence\\s+(?:if\\s+not\\s+exists\\s+)?\\S+\\s*(.*)").matcher(text.trim());
        (schema.getSequences().getByName(name) != null ? schema.getSequences().getByName(name) : schema.createSequence(name))
                .setOptions(options.matches() && !options.group(1).isBlank() ? options.group(1).trim() : null);
        return true;
    }

    private boolean applyCode(Matcher code, String text) {
        // Lower-cased so the switch matches; the default branch handles "type".
        String kind = code.group(1).toLowerCase(Locale.ROOT);
        String[] qualified = schemaAndName(code.group(2));
        Schema schema = schema(qualified[0]);
        String name = name(qualified[1]);
        switch (kind) {
            case "function" -> {
                // A unit of the same name in any case is replaced, so re-running CREATE OR REPLACE
                // leaves only one.
                schema.getFunctions().removeIf(sql -> sql.getName().equalsIgnoreCase(name));
                schema.createFunction(name).setText(text);
            }
            case "procedure" -> {
                schema.getProcedures().removeIf(sql -> sql.getName().equalsIgnoreCase(name));
                schema.createProcedure(name).setText(text);
            }
            case "trigger" -> {
                Matcher on = TRIGGER_TABLE.matcher(text);
                // Without an ON clause, or when the table is not found, the trigger is created
                // without an owner.
                String[] ownerName = on.find() ? schemaAndName(on.group(1)) : null;
                Table owner = ownerName == null ? null : table(new net.sf.jsqlparser.schema.Table(ownerName[0], ownerName[1]));
                // An unqualified trigger goes into its owning table's schema when it has an owner.
                Schema triggerSchema = qualified[0] == null && owner != null ? owner.getSchema() : schema;
                triggerSchema.getTriggers().removeIf(trigger -> trigger.getName().equalsIgnoreCase(name));
                triggerSchema.createTrigger(name, owner).setText(text);
            }
            default -> {
                schema.getUserDataTypes().removeIf(type -> type.getName().equalsIgnoreCase(name));
                schema.createUserDataType(name).setScript(text);
            }
        }
        return true;
    }

    private boolean comment(Comment comment) {
        // The comment's quotes are left to JSqlParser's value, and '' is turned into ' here.
        String text = comment.getComment() == null ? null : comment.getComment().getValue().replace("''", "'");
        if (comment.getColumn() != null) {
            net.sf.jsqlparser.schema.Column target = comment.getColumn();
            Column column = requireTable(target.getTable()).getAttribute(name(target.getColumnName()));
            if (column == null) throw new IllegalStateException("Unknown column " + target);
            column.setComment(text);
        } else if (comment.getTable() != null) {
            requireTable(comment.getTable()).setComment(text);
        } else {
            // A COMMENT ON another kind of target returns false; schema comments are caught
            // earlier by SCHEMA_COMMENT.
            return false;
        }
        return true;
    }

    private boolean drop(Drop drop) {
        String type = drop.getType().toUpperCase(Locale.ROOT);
        net.sf.jsqlparser.schema.Table target = drop.getName();
        switch (type) {
            case "TABLE" -> {
                Table table = table(target);
                // A missing table counts as handled only with IF EXISTS.
                if (table == null) return drop.isIfExists();
                table.getSchema().getTables().remove(table);
                // Relations of every entity that point at the dropped table are removed, along
                // with the table's own queued keys.
                for (CompositeType other : project.getAllEntities()) other.getRelations().removeIf(fk -> fk.getTargetEntity() == table);
                pendingKeys.removeIf(key -> key.table == table);
            }
            case "VIEW" -> {
                Schema schema = schema(target.getSchemaName());
                if (!schema.getViews().removeIf(view -> view.getName().equalsIgnoreCase(name(target.getName()))) && !drop.isIfExists()) return false;
            }
            // A sequence drop returns true even when no sequence matched.
            case "SEQUENCE" -> schema(target.getSchemaName()).getSequences().removeIf(sequence -> sequence.getName().equalsIgnoreCase(name(target.getName())));
            case "INDEX" -> {
                String name = name(target.getName());
                boolean removed = false;
                // Every table of the schema is searched, and |= keeps any match.
                for (Table table : schema(target.getSchemaName()).getTables()) removed |= table.getIndexes().removeIf(index -> index.getName().equalsIgnoreCase(name));
                if (!removed && !drop.isIfExists()) return false;
            }
            case "SCHEMA", "DATABASE" -> project.getSchemas().removeIf(schema -> schema.getName().equalsIgnoreCase(name(target.getName())));
            default -> {
                return false;
            }
        }
        return true;
    }

    // ---- foreign keys

    /**
     * Adds the collected foreign keys. A key without target columns points at the primary key of
     * its target. A key whose table or columns cannot be found is logged and left out. Keys of
     * other tables that point at a redefined table are linked to its new columns by name.
     */
    public void generateForeignKeys() {
        for (PendingKey key : pendingKeys) {
            try {
                // An explicit schema is looked up by name; otherwise the key's own schema is
                // tried, and then any schema that holds the table name.
                Schema schema = key.target[0] != null ? project.getSchema(name(key.target[0])) : key.table.getSchema();
                Table target = schema == null ? null : schema.getTable(name(key.target[1]));
                if (target == null && key.target[0] == null) target = findSchemaOfTable(name(key.target[1])).getTable(name(key.target[1]));
                if (target == null) throw new IllegalStateException("the target table " + key.target[1] + " is unknown");
                // An empty target column list means the target's primary key columns, which throws
                // when there is none.
                List<Column> targetColumns = key.targetColumns.isEmpty() ? primaryKeyColumns(target) : columns(target, key.targetColumns);
                List<Column> sourceColumns = columns(key.table, key.columns);
                // The two lists are paired by position, so their sizes must match.
                if (sourceColumns.size() != targetColumns.size()) throw new IllegalStateException("the column counts differ");
                // A key of the same name already on the table is removed, so the queued key
                // replaces it.
                key.table.getForeignKeys().removeIf(fk -> fk.getName().equalsIgnoreCase(key.name));
                ForeignKey fk = key.table.createForeignKey(key.name, target);
                for (int i = 0; i < sourceColumns.size(); i++) fk.addColumns(sourceColumns.get(i), targetColumns.get(i));
                fk.setDeleteAction(key.deleteAction);
                fk.setUpdateAction(key.updateAction);
            } catch (IllegalStateException e) {
                // Only this key is dropped; the loop goes on with the rest.
                LOG.warn("Foreign key {} of {} left out: {}", key.name, key.table.getName(), e.getMessage());
            }
        }
        // Clearing the queue means a second call does not add the keys again; relinking runs after
        // every key exists.
        pendingKeys.clear();
        relinkRedefined();
    }

    private void relinkRedefined() {
        for (CompositeType entity : project.getAllEntities()) {
            // Iterates over a copy because relations may be removed inside the loop.
            for (ForeignKey fk : new ArrayList<>(entity.getRelations())) {
                if (!redefined.contains(fk.getTargetEntity())) continue;
                List<Column> targets = new ArrayList<>();
                for (Column old : fk.getTargetAttributes()) {
                    // Each old target column is matched by name in the redefined table's new
                    // columns.
                    Column current = fk.getTargetEntity().getAttribute(old.getName());
                    if (current != null) targets.add(current);
                }
                // The key keeps its new targets only when every old target column was found;
                // otherwise the relation is removed.
                if (targets.size() == fk.getSourceAttributes().size()) {
                    fk.getTargetAttributes().clear();
                    fk.getTargetAttributes().addAll(targets);
                } else {
                    entity.getRelations().remove(fk);
                }
            }
        }
        redefined.clear();
    }

    private static List<Column> primaryKeyColumns(Table table) {
        Index pk = table.getPrimaryKey();
        if (pk == null) throw new IllegalStateException(table.getName() + " has no primary key to point at");
        return pk.getColumns();
    }

    /** A foreign key read from the DDL, waiting for its target table. */
    private static final class PendingKey {
        final Table table;
        final String name;
        final List<String> columns;
        /**
         * Holds {schema or null, table name} as written, before name() is applied.
         */
        final String[] target;
        final List<String> targetColumns;
        /**
         * Both actions default to noAction and are set only when the DDL gives them.
         */
        ReferenceAction deleteAction = ReferenceAction.noAction;
        ReferenceAction updateAction = ReferenceAction.noAction;

        PendingKey(Table table, String name, List<String> columns, String[] target, List<String> targetColumns) {
            this.table = table;
            this.name = name;
            this.columns = columns;
            this.target = target;
            this.targetColumns = targetColumns;
        }
    }
}
