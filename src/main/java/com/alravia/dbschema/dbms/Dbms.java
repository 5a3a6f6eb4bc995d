/*
 * Loads DBMS definitions from properties resources and turns the schema model into SQL for one
 * database system. get resolves a name to an id through dbms/index.properties and the names list
 * of each definition. It builds and caches one instance per id, choosing the class by the kind
 * property. loadSchemasAndCatalogs reads an existing database into a Project through JDBC metadata
 * and the definition's sql.* queries. createStatements, dropStatements, renameStatements and
 * alterStatements fill the sql.* templates through sql() and return AlterStatement lists. A
 * statement whose template is missing or blank is left out, so a unit may yield no statement.
 */
package com.alravia.dbschema.dbms;

import com.alravia.dbschema.dbms.sync.engine.diffs.AlterStatement;
import com.alravia.dbschema.dbms.sync.engine.nodes.SyncPair;
import com.alravia.dbschema.diagram.model.AbstractUnit;
import com.alravia.dbschema.schema.Column;
import com.alravia.dbschema.schema.Constraint;
import com.alravia.dbschema.schema.ForeignKey;
import com.alravia.dbschema.schema.Index;
import com.alravia.dbschema.schema.IndexType;
import com.alravia.dbschema.schema.Project;
import com.alravia.dbschema.schema.Schema;
import com.alravia.dbschema.schema.Sequence;
import com.alravia.dbschema.schema.Sql;
import com.alravia.dbschema.schema.Table;
import com.alravia.dbschema.schema.Trigger;
import com.alravia.dbschema.schema.UserDataType;
import com.alravia.dbschema.schema.View;
import com.alravia.dbschema.schema.security.DbPrincipal;
import com.alravia.dbschema.schema.security.PrincipalGrant;
import com.alravia.dbschema.schema.security.PrincipalRole;
import com.alravia.dbschema.sql.parser.DDLParser;
import unnamed.ColumnTypeFormat;
import unnamed.CompositeType;
import unnamed.ConnectorSession;
import unnamed.DbmsTypesRegistry;
import unnamed.ExtendedDbms;
import unnamed.LegacyDbms;
import unnamed.PrincipalKind;
import unnamed.ReferenceAction;
import unnamed.SecurableType;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A DBMS: its definition plus the SQL it speaks. The statements come from the "sql.*" templates
 * of the definition, with ${name} placeholders; a missing template means the DBMS has no such
 * statement.
 */
public class Dbms extends DbmsDef {
    /**
     * Instances cached by resolved id. Only the synchronized get reads or writes this map, so each
     * id is built at most once.
     */
    private static final Map<String, Dbms> loaded = new HashMap<>();
    /**
     * Matches ${name} where name is made of word characters; text such as ${a-b} is not a
     * placeholder and stays as written.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{(\\w+)}");

    /**
     * Display terms read from the alias.* keys, with the given title as fallback; each TermAlias
     * gets the same text twice.
     */
    public final TermAlias tableAlias, fkAlias, schemaAlias, columnAlias;
    public final AlterUserDataType alterUserDataType = new AlterUserDataType();
    private final Pattern plainIdentifier;
    /**
     * Case-insensitive, so a reserved list holding select also catches SELECT and Select.
     */
    private final Set<String> reserved = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

    protected Dbms(String dbId, Properties defs) {
        super(dbId, defs);
        tableAlias = alias("table", "Table");
        fkAlias = alias("fk", "Foreign Key");
        schemaAlias = alias("schema", "Schema");
        columnAlias = alias("column", "Column");
        // Names that match this pattern go unquoted. By default that means a letter or underscore
        // followed by letters, digits or underscores, so order_id matches and 2nd or Order Id do
        // not.
        plainIdentifier = Pattern.compile(def("identifier", "[A-Za-z_][A-Za-z0-9_]*"));
        reserved.addAll(list("reserved"));
    }

    private TermAlias alias(String key, String title) {
        String value = def("alias." + key, title);
        return new TermAlias(value, value);
    }

    /**
     * Splits a comma list, trimming items and skipping blank ones; for example, "a, ,b" gives [a,
     * b]. A missing key gives an empty list.
     */
    private List<String> list(String key) {
        String value = def(key);
        List<String> items = new ArrayList<>();
        if (value != null) for (String item : value.split(",")) if (!item.isBlank()) items.add(item.trim());
        return items;
    }

    // ---- lookup

    /**
     * The DBMS of an id, or of one of the other names its definition lists, ignoring case. A blank
     * id throws NullPointerException, an unknown one IllegalArgumentException.
     */
    public static synchronized Dbms get(String dbId) {
        if (dbId == null || dbId.isBlank()) throw new NullPointerException("Missing name when searching for a DBMS.");
        // The resolved id, not the given name, keys the cache, so an id and any of its listed
        // names share one instance.
        String id = resolveId(dbId);
        if (id == null) throw new IllegalArgumentException("Unknown DBMS '" + dbId + "'");
        Dbms dbms = loaded.get(id);
        if (dbms == null) {
            Properties defs = readDefinition(id);
            String kind = defs.getProperty("kind", "");
            // extended and legacy pick the subclasses, and any other kind, or no kind at all,
            // gives this class.
            dbms = kind.equals("extended") ? new ExtendedDbms(id, defs) : kind.equals("legacy") ? new LegacyDbms(id, defs) : new Dbms(id, defs);
            // Stored before the registry call, so any call back into get for this id during that
            // call finds this instance rather than building a second one.
            loaded.put(id, dbms);
            // Asks the registry for this id's types once, at creation. The result is not kept
            // here, and getTypes asks again each time.
            DbmsTypesRegistry.getDbmsTypes(id);
        }
        return dbms;
    }

    /**
     * This method and the four after it are other names for get, with the same caching and
     * exceptions.
     */
    public static Dbms getInstance(String dbId) { return get(dbId); }

    public static Dbms forId(String dbId) { return get(dbId); }

    public static Dbms forDbId(String dbId) { return get(dbId); }

    public static Dbms forName(String name) { return get(name); }

    public static Dbms load(String dbId) { return get(dbId); }

    /**
     * Tries each id in allIds order, listed ids before base ones. The first id that equals the
     * name, or whose names list holds it, wins, ignoring case. A name claimed by two definitions
     * therefore goes to the earlier one. A definition resource that cannot be read is skipped for
     * the names check.
     */
    private static String resolveId(String name) {
        for (String id : allIds()) {
            if (id.equalsIgnoreCase(name)) return id;
            Properties defs = readResource("dbms/" + id + ".properties");
            if (defs != null) for (String other : defs.getProperty("names", "").split(",")) if (other.trim().equalsIgnoreCase(name)) return id;
        }
        return null;
    }

    /**
     * Reads both ids and base from dbms/index.properties. If the index or either key is missing,
     * this throws NullPointerException.
     */
    private static List<String> allIds() {
        List<String> ids = new ArrayList<>(listedIds());
        ids.addAll(Arrays.stream(readResource("dbms/index.properties").getProperty("base").split(",")).map(String::trim).toList());
        return ids;
    }

    /**
     * Reads the ids key only, so base definitions can be resolved by get but are never offered by
     * getNames.
     */
    private static List<String> listedIds() {
        return Arrays.stream(readResource("dbms/index.properties").getProperty("ids").split(",")).map(String::trim).toList();
    }

    /** The ids of the DBMS to offer, the given one first. */
    public static List<String> getNames(String first) {
        List<String> names = new ArrayList<>(listedIds());
        // A first id that is not listed leaves the order unchanged and is not added. For example,
        // ids a,b,c with first c give c,a,b.
        if (names.remove(first)) names.add(0, first);
        return names;
    }

    /**
     * Falls back to the id when the definition has no displayName.
     */
    public String getDisplayNameOrDbId() { return def("displayName", dbId); }

    public DbmsTypes getTypes() { return DbmsTypesRegistry.getDbmsTypes(dbId); }

    // ---- names and texts

    /** The name as an identifier: quoted when it is not a plain identifier or is a reserved word. */
    public String quote(String name) {
        if (name == null) return null;
        // A plain identifier that is not reserved stays as it is: order_id stays order_id, while
        // Order Id, or a name on the reserved list, is quoted.
        if (plainIdentifier.matcher(name).matches() && !reserved.contains(name)) return name;
        // The close mark defaults to the open mark, so one key covers symmetric quotes, while a
        // DBMS with different marks sets both keys.
        String open = def("quote.open", "\""), close = def("quote.close", open);
        // A close mark inside the name is doubled: with the default marks, a"b becomes "a""b".
        return open + name.replace(close, close + close) + close;
    }

    /**
     * Doubles each single quote inside the text, so it's becomes 'it''s'.
     */
    public String quoteString(String text) { return "'" + text.replace("'", "''") + "'"; }

    public String getIndexTypeName(IndexType type) {
        return switch (type) {
            case PRIMARY_KEY -> "Primary Key";
            case UNIQUE_KEY -> "Unique Key";
            case UNIQUE_INDEX -> "Unique Index";
            case NORMAL -> "Index";
        };
    }

    /** The message of the throwable and its causes; SQL errors add their SQL state and error code. */
    public String getMessageFromException(Throwable e, Object connector) {
        StringBuilder message = new StringBuilder();
        // Follows getCause down the chain. A throwable that reports itself as its own cause ends
        // the walk instead of repeating forever.
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            // A throwable without a message adds its simple class name instead.
            String text = t.getLocalizedMessage() != null ? t.getLocalizedMessage() : t.getClass().getSimpleName();
            // Text already found anywhere in the message is skipped, so a wrapper that repeats its
            // cause's message yields one line, not two. Because this is a substring test, a short
            // text contained in an earlier, longer one is dropped as well.
            if (!message.toString().contains(text)) {
                if (!message.isEmpty()) message.append('\n');
                message.append(text);
                // The bracket with state and code is added only when the SQLException has a SQL
                // state.
                if (t instanceof SQLException sql && sql.getSQLState() != null) message.append(" [SQL state ").append(sql.getSQLState()).append(", error ").append(sql.getErrorCode()).append(']');
            }
        }
        return message.toString();
    }

    /** Adds to the project the schemas of the database it lacks (catalogs where the DBMS names databases so). */
    public void loadSchemasAndCatalogs(ConnectorSession session, Project project) throws SQLException {
        DatabaseMetaData meta = session.getConnection().getMetaData();
        // When schemasAreCatalogs is true, JDBC catalogs stand for schemas. Every metadata call
        // below then passes the schema name as the catalog and null as the schema, and the reverse
        // otherwise.
        boolean catalogs = "true".equals(def("schemasAreCatalogs"));
        // System schemas are matched ignoring case and never added.
        Set<String> system = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        system.addAll(list("systemSchemas"));
        try (ResultSet rs = catalogs ? meta.getCatalogs() : meta.getSchemas()) {
            while (rs.next()) {
                String name = rs.getString(1);
                // Column 1 is TABLE_CAT or TABLE_SCHEM, whichever listing ran. A schema the
                // project already has is kept as it is.
                if (!system.contains(name) && project.getSchema(name) == null) project.createSchema(name);
            }
        }
        // the comment, tables, columns, keys and indexes of each schema still without tables
        List<Schema> read = new ArrayList<>();
        // Only schemas with no tables yet are read, so a schema the project already holds, or a
        // second call, is not loaded twice.
        for (Schema schema : project.getSchemas()) if (schema.getTables().isEmpty()) read.add(schema);
        // readRows expects the schema name in column 1; here column 2 is the comment.
        readRows(session, project, read, "sql.schemaComments", (schema, rs) -> schema.setComment(blankToNull(rs.getString(2))));
        for (Schema schema : read) loadTables(meta, schema, catalogs);
        // Foreign keys come only after the tables of every read schema exist, because
        // loadForeignKeys skips any key whose target table is not in the project yet.
        for (Schema schema : read) for (Table table : schema.getTables()) loadForeignKeys(meta, table, catalogs);
        // the rest through the definition's queries, each row's schema first
        readRows(session, project, read, "sql.sequences", (schema, rs) -> schema.createSequence(rs.getString(2)).setOptions(blankToNull(rs.getString(3))));
        readRows(session, project, read, "sql.checks", (schema, rs) -> {
            // A check on a table not found in that schema is skipped.
            Table table = schema.getTable(rs.getString(2));
            // in the form the parser gives the check the program writes, as the view below
            if (table != null) table.createConstraint(rs.getString(3), DDLParser.checkText(rs.getString(4)));
        });
        readRows(session, project, read, "sql.views", (schema, rs) -> {
            View view = schema.createView(rs.getString(2));
            // kept as the CREATE VIEW statement the program writes for its query
            view.setScript(rs.getString(3).trim());
            // The raw query is then rewrapped by createStatements. For example, SELECT 1 for view
            // v in schema s becomes CREATE VIEW s.v AS SELECT 1, while a script already starting
            // with create is kept.
            view.setScript(createStatements(view).get(0).toString());
            // View columns come from metadata, as a table's do, but views get no keys or indexes.
            loadColumns(meta, view, catalogs);
        });
        // Column 3 true means a procedure and false a function; column 4 is the whole text.
        readRows(session, project, read, "sql.routines", (schema, rs) -> (rs.getBoolean(3) ? schema.createProcedure(rs.getString(2)) : schema.createFunction(rs.getString(2))).setText(rs.getString(4)));
        // Column 3 names the owning table; a name not found in the schema gives the trigger no
        // table rather than skipping the row.
        readRows(session, project, read, "sql.triggers", (schema, rs) -> schema.createTrigger(rs.getString(2), schema.getTable(rs.getString(3))).setText(rs.getString(4)));
    }

    /**
     * Lets row handlers throw SQLException, which the java.util.function interfaces do not allow.
     */
    private interface RowReader {
        void read(Schema schema, ResultSet rs) throws SQLException;
    }

    /** Runs the definition's query of the key, where it has one, and hands each row whose schema is being read to the reader. */
    private void readRows(ConnectorSession session, Project project, List<Schema> read, String key, RowReader reader) throws SQLException {
        String query = def(key);
        // A definition without the key runs no query, and nothing of that kind is read.
        if (query != null) try (Statement statement = session.getConnection().createStatement(); ResultSet rs = statement.executeQuery(query)) {
            while (rs.next()) {
                Schema schema = project.getSchema(rs.getString(1));
                // Rows of a schema the project lacks, or of one not being read, are skipped.
                if (read.contains(schema)) reader.read(schema, rs);
            }
        }
    }

    /** Reads the tables of the schema with their columns, primary key and indexes. */
    private void loadTables(DatabaseMetaData meta, Schema schema, boolean catalogs) throws SQLException {
        // Exactly one of catalog and schema name is set, as chosen by the naming mode.
        String catalog = catalogs ? schema.getName() : null, schemaName = catalogs ? null : schema.getName();
        // Only type TABLE is listed, so views and system tables are not read as tables.
        try (ResultSet rs = meta.getTables(catalog, schemaName, "%", new String[]{"TABLE"})) {
            while (rs.next()) if (schema.getTable(rs.getString("TABLE_NAME")) == null) {
                Table table = schema.createTable(rs.getString("TABLE_NAME"));
                table.setComment(blankToNull(rs.getString("REMARKS")));
            }
        }
        // Every table of the schema is visited; since only schemas without tables are read, all of
        // them were just created.
        for (Table table : schema.getTables()) {
            loadColumns(meta, table, catalogs);
            String primaryKey = null;
            try (ResultSet rs = meta.getPrimaryKeys(catalog, schemaName, table.getName())) {
                // The TreeMap orders the key's columns by KEY_SEQ, whatever order the driver
                // returns the rows in.
                Map<Short, Column> columns = new java.util.TreeMap<>();
                while (rs.next()) {
                    // A key without a name is named pk_ plus the table name, so table orders gets
                    // pk_orders.
                    primaryKey = rs.getString("PK_NAME") == null ? "pk_" + table.getName() : rs.getString("PK_NAME");
                    columns.put(rs.getShort("KEY_SEQ"), table.getAttribute(rs.getString("COLUMN_NAME")));
                }
                // The primary key is created only when at least one row came back.
                if (primaryKey != null) table.createIndex(primaryKey, IndexType.PRIMARY_KEY).getColumns().addAll(columns.values());
            }
            // All indexes, unique or not, without approximate statistics.
            try (ResultSet rs = meta.getIndexInfo(catalog, schemaName, table.getName(), false, false)) {
                while (rs.next()) {
                    String name = rs.getString("INDEX_NAME");
                    // Skips statistics rows, rows without an index name, and the index that
                    // carries the primary key's own name, which the key above already covers.
                    if (name == null || rs.getShort("TYPE") == DatabaseMetaData.tableIndexStatistic || name.equals(primaryKey)) continue;
                    Index index = table.getIndex(name);
                    // An index comes as one row per column. The first row creates it, as NORMAL if
                    // non-unique and as UNIQUE_KEY otherwise, and later rows add their columns in
                    // row order.
                    if (index == null) index = table.createIndex(name, rs.getBoolean("NON_UNIQUE") ? IndexType.NORMAL : IndexType.UNIQUE_KEY);
                    Column column = table.getAttribute(rs.getString("COLUMN_NAME"));
                    // A column name the table lacks adds nothing to the index.
                    if (column != null) index.getColumns().add(column);
                }
            }
        }
    }

    /** Reads the columns of the table or view. */
    private void loadColumns(DatabaseMetaData meta, CompositeType entity, boolean catalogs) throws SQLException {
        String catalog = catalogs ? entity.getSchema().getName() : null, schemaName = catalogs ? null : entity.getSchema().getName();
        try (ResultSet rs = meta.getColumns(catalog, schemaName, entity.getName(), "%")) {
            while (rs.next()) {
                String type = rs.getString("TYPE_NAME");
                int sqlType = rs.getInt("DATA_TYPE");
                // The unsigned suffix is removed before normalising and kept as a flag instead, so
                // a column of type int unsigned gets the normalised int and unsigned true.
                Column column = entity.createColumn(rs.getString("COLUMN_NAME"), getTypes().normalize(type.toLowerCase(Locale.ROOT).replace(" unsigned", "")));
                column.setUnsigned(type.toLowerCase(Locale.ROOT).endsWith(" unsigned"));
                // the driver gives an unbounded type (PostgreSQL's varchar) the largest int as its size
                if (list("types.withLength").contains(column.getType()) && rs.getInt("COLUMN_SIZE") < Integer.MAX_VALUE) column.setLength(rs.getInt("COLUMN_SIZE"));
                // NUMERIC and DECIMAL always take size and scale, whether or not types.withLength
                // names them; for example, NUMERIC(10,2) gives length 10 and decimal 2.
                if (sqlType == java.sql.Types.NUMERIC || sqlType == java.sql.Types.DECIMAL) {
                    column.setLength(rs.getInt("COLUMN_SIZE"));
                    column.setDecimal(rs.getInt("DECIMAL_DIGITS"));
                }
                // Only columnNoNulls makes the column mandatory; columnNullableUnknown counts as
                // optional.
                column.setMandatory(rs.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls);
                // A blank default counts as none. The cast strip below turns 'open'::character
                // varying into 'open', and any other form is kept as read.
                String defaultValue = blankToNull(rs.getString("COLUMN_DEF"));
                // MariaDB's driver gives a column without a default the default NULL
                if ("NULL".equalsIgnoreCase(defaultValue)) defaultValue = null;
                // PostgreSQL gives a text default with its cast: 'open'::character varying
                if (defaultValue != null) defaultValue = defaultValue.replaceFirst("^('(?:[^']|'')*')::[a-z ]+$", "$1");
                // Only the exact text YES counts; NO, empty or null count as false. If the type
                // numbers itself, the default is dropped. Otherwise, an auto-increment column with
                // no default gets the definition's identityClause. In every other case the read
                // default is kept.
                boolean autoIncrement = "YES".equals(rs.getString("IS_AUTOINCREMENT"));
                // a type that numbers itself (PostgreSQL's serial) brings its own default
                if (autoIncrement && list("types.autoIncrement").contains(column.getType())) column.setDefaultValue(null);
                else if (autoIncrement && defaultValue == null && def("identityClause") != null) column.setIdentity(def("identityClause"));
                else column.setDefaultValue(defaultValue);
                // Blank remarks leave the column without a comment.
                column.setComment(blankToNull(rs.getString("REMARKS")));
            }
        }
    }

    /** Reads the foreign keys of the table whose target tables the project holds. */
    private void loadForeignKeys(DatabaseMetaData meta, Table table, boolean catalogs) throws SQLException {
        String catalog = catalogs ? table.getSchema().getName() : null, schemaName = catalogs ? null : table.getSchema().getName();
        try (ResultSet rs = meta.getImportedKeys(catalog, schemaName, table.getName())) {
            while (rs.next()) {
                // The target schema is looked up by the catalog or schema column, to match the
                // naming mode. Keys to a schema or table the project lacks are skipped.
                Schema targetSchema = table.getSchema().getProject().getSchema(rs.getString(catalogs ? "PKTABLE_CAT" : "PKTABLE_SCHEM"));
                Table target = targetSchema == null ? null : targetSchema.getTable(rs.getString("PKTABLE_NAME"));
                if (target == null) continue;
                // A key without a name is named from both tables, so orders referring to customers
                // gives fk_orders_customers.
                String name = rs.getString("FK_NAME") == null ? "fk_" + table.getName() + "_" + target.getName() : rs.getString("FK_NAME");
                ForeignKey fk = null;
                // A composite key arrives as one row per column under one name, so later rows find
                // the key made by the first. If several keys share the name, the last one wins.
                for (ForeignKey each : table.getForeignKeys()) if (each.getName().equals(name)) fk = each;
                if (fk == null) {
                    fk = table.createForeignKey(name, target);
                    // Actions are set once, from the first row of the key.
                    fk.setDeleteAction(referenceAction(rs.getShort("DELETE_RULE")));
                    fk.setUpdateAction(referenceAction(rs.getShort("UPDATE_RULE")));
                    // the index that the DBMS makes for a foreign key, under the key's name, is the key's own
                    if ("true".equals(def("foreignKey.ownIndex"))) table.getIndexes().removeIf(index -> index.getName().equals(name));
                }
                // Adds this row's source and target column pair. JDBC orders these rows by KEY_SEQ
                // within each key, so the pairs keep the key's order.
                fk.addColumns(table.getAttribute(rs.getString("FKCOLUMN_NAME")), target.getAttribute(rs.getString("PKCOLUMN_NAME")));
            }
        }
    }

    /**
     * Maps the JDBC rule codes to actions; importedKeyNoAction, and any code not listed, become
     * noAction.
     */
    private ReferenceAction referenceAction(short rule) {
        return switch (rule) {
            case DatabaseMetaData.importedKeyCascade -> ReferenceAction.cascade;
            case DatabaseMetaData.importedKeySetNull -> ReferenceAction.setNull;
            case DatabaseMetaData.importedKeySetDefault -> ReferenceAction.setDefault;
            // a DBMS that reads a foreign key without actions as RESTRICT (MariaDB)
            case DatabaseMetaData.importedKeyRestrict -> "true".equals(def("foreignKey.restrictIsDefault")) ? ReferenceAction.noAction : ReferenceAction.restrict;
            default -> ReferenceAction.noAction;
        };
    }

    /**
     * Text holding only whitespace counts as none.
     */
    private static String blankToNull(String text) { return text == null || text.isBlank() ? null : text; }

    // ---- security

    public List<SecurableType> securedTypes() {
        List<SecurableType> types = new ArrayList<>();
        // valueOf throws IllegalArgumentException for any name SecurableType lacks, so the listed
        // names must match the enum exactly.
        for (String type : list("security.types")) types.add(SecurableType.valueOf(type));
        return types;
    }

    /**
     * Reads the list under security.privileges followed by the enum name of the type; no entry
     * means no privileges.
     */
    public List<String> securityPrivileges(SecurableType type) { return list("security.privileges." + type.name()); }

    /**
     * Only the exact text true turns the grant option on.
     */
    public boolean supportsGrantOption() { return "true".equals(def("security.grantOption")); }

    /** The built-in principals a synchronisation leaves alone; "%" in an entry matches any text. */
    public List<String> securitySystemPrincipals() { return list("security.systemPrincipals"); }

    // ---- statements

    /** The template filled with the values; null when the DBMS has no such template. */
    public String sql(String key, Map<String, String> values) {
        String template = def("sql." + key);
        if (template == null) return null;
        Matcher matcher = VARIABLE.matcher(template);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String value = values.get(matcher.group(1));
            // A placeholder without a value becomes empty text, and quoteReplacement keeps any $
            // or \ in a value literal. For example, DROP TABLE ${table} with table s.t gives DROP
            // TABLE s.t.
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : value));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private static Map<String, String> values(String... pairs) {
        Map<String, String> values = new LinkedHashMap<>();
        // Reads the arguments as key, value pairs. A trailing odd key is ignored, a repeated key
        // keeps its later value, and insertion order is kept.
        for (int i = 0; i + 1 < pairs.length; i += 2) values.put(pairs[i], pairs[i + 1]);
        return values;
    }

    private void add(List<AlterStatement> out, String key, Map<String, String> values, AbstractUnit unit, int priority, boolean drop) {
        String text = sql(key, values);
        // A missing or blank template adds nothing. The unit, priority and drop flag go into the
        // AlterStatement unchanged.
        if (text != null && !text.isBlank()) out.add(new AlterStatement(text, unit, priority, drop));
    }

    /**
     * Quotes each part on its own, so schema s and name Order Item give s."Order Item" with the
     * default marks.
     */
    public String qualified(Schema schema, String name) { return quote(schema.getName()) + "." + quote(name); }

    /**
     * Names are quoted and joined with a comma and space; an empty list gives empty text.
     */
    private String columnList(List<Column> columns) {
        StringBuilder text = new StringBuilder();
        for (Column column : columns) {
            if (!text.isEmpty()) text.append(", ");
            text.append(quote(column.getName()));
        }
        return text.toString();
    }

    /** The column as written in CREATE TABLE: name, type, identity, NOT NULL, default and, where the DBMS keeps it there, the comment. */
    public String columnDefinition(Column column) {
        StringBuilder text = new StringBuilder(quote(column.getName())).append(' ').append(column.getTypeString(ColumnTypeFormat.ddl));
        if (column.isIdentity()) text.append(' ').append(column.getIdentity());
        if (column.isMandatory()) text.append(" NOT NULL");
        // The default goes in as stored, unquoted, so it must already be SQL text: qty int NOT
        // NULL DEFAULT 0.
        if (column.hasDefaultValue()) text.append(" DEFAULT ").append(column.getDefaultValue());
        // The comment is written inline only when column.commentInline is true. Otherwise
        // createStatements adds a separate commentColumn statement where that template exists.
        if ("true".equals(def("column.commentInline")) && column.getComment() != null) text.append(" COMMENT ").append(quoteString(column.getComment()));
        return text.toString();
    }

    private Map<String, String> tableValues(Table table) {
        // Every unit's values start from these: table, qualified, and schema, quoted.
        return values("table", qualified(table.getSchema(), table.getName()), "schema", quote(table.getSchema().getName()));
    }

    private Map<String, String> indexValues(Index index) {
        Map<String, String> values = tableValues(index.getEntity());
        values.put("name", quote(index.getName()));
        values.put("columns", columnList(index.getColumns()));
        // Any type but NORMAL gets "UNIQUE " with its trailing space, so a template writes
        // ${unique}INDEX.
        values.put("unique", index.getType() == IndexType.NORMAL ? "" : "UNIQUE ");
        return values;
    }

    /**
     * The suffix that forms template keys: PrimaryKey, Unique, or Index for NORMAL and
     * UNIQUE_INDEX. It gives keys such as sql.inlinePrimaryKey, sql.addUnique and sql.dropIndex.
     */
    private String indexKey(Index index) {
        return switch (index.getType()) {
            case PRIMARY_KEY -> "PrimaryKey";
            case UNIQUE_KEY -> "Unique";
            default -> "Index";
        };
    }

    private Map<String, String> foreignKeyValues(ForeignKey fk) {
        Map<String, String> values = tableValues(fk.getEntity());
        values.put("name", quote(fk.getName()));
        values.put("columns", columnList(fk.getSourceAttributes()));
        values.put("target", qualified(fk.getTargetEntity().getSchema(), fk.getTargetEntity().getName()));
        values.put("targetColumns", columnList(fk.getTargetAttributes()));
        String actions = "";
        // Each clause starts with a space, so actions stays empty when both actions are noAction.
        if (fk.getDeleteAction() != ReferenceAction.noAction) actions += " ON DELETE " + fk.getDeleteAction();
        if (fk.getUpdateAction() != ReferenceAction.noAction) actions += " ON UPDATE " + fk.getUpdateAction();
        values.put("actions", actions);
        return values;
    }

    private Map<String, String> sequenceValues(Sequence sequence) {
        // Non-blank options are trimmed and get one leading space, so a template can write
        // ${sequence}${options}.
        return values("sequence", qualified(sequence.getSchema(), sequence.getName()),
                "options", sequence.getOptions() == null || sequence.getOptions().isBlank() ? "" : " " + sequence.getOptions().trim());
    }

    private Map<String, String> columnValues(Column column) {
        Map<String, String> values = tableValues((Table) column.getEntity());
        values.put("name", quote(column.getName()));
        values.put("column", columnDefinition(column));
        values.put("type", column.getTypeString(ColumnTypeFormat.ddl));
        // A null default reaches sql() as an empty value.
        values.put("default", column.getDefaultValue());
        // A missing comment becomes the word NULL, so a comment template then clears the comment.
        values.put("comment", column.getComment() == null ? "NULL" : quoteString(column.getComment()));
        return values;
    }

    private Map<String, String> principalValues(DbPrincipal principal) {
        // Options get one leading space, or are empty, as with sequences.
        String options = principal.getOptions() == null || principal.getOptions().isBlank() ? "" : " " + principal.getOptions().trim();
        return values("name", quote(principal.getName()), "options", options);
    }

    private Map<String, String> grantValues(PrincipalGrant grant, List<String> privileges) {
        // An empty keyword leaves objectType empty, and otherwise it gets a trailing space before
        // the object.
        String keyword = def("security.objectKeyword." + grant.getObjectType().name(), "");
        String object = grant.getName();
        // the editor names routines with "()"; a DBMS whose grants name a routine alone drops them
        if ("false".equals(def("security.routineParentheses")) && object.endsWith("()")) object = object.substring(0, object.length() - 2);
        // a DBMS may follow the object with its type's suffix: MariaDB grants on a database name "db.*"
        object += def("security.objectSuffix." + grant.getObjectType().name(), "");
        // For example, SELECT and INSERT on a routine named f() with routineParentheses false give
        // privileges "SELECT, INSERT" and object f.
        return values("privileges", String.join(", ", privileges), "objectType", keyword.isEmpty() ? "" : keyword + " ", "object", object,
                "principal", quote(grant.getPrincipal().getName()), "grantOption", grant.isGrantOption() ? " WITH GRANT OPTION" : "");
    }

    /** The statements creating the unit with everything it holds; empty for a unit the DBMS has no statement for. */
    public List<AlterStatement> createStatements(AbstractUnit unit) {
        List<AlterStatement> out = new ArrayList<>();
        if (unit instanceof Project project) {
            // A project yields its schemas' statements in schema order.
            for (Schema schema : project.getSchemas()) out.addAll(createStatements(schema));
        } else if (unit instanceof Schema schema) {
            // the DBMS's default schema (PostgreSQL's public) is always there
            if (!schema.getName().equalsIgnoreCase(def("defaultSchema", ""))) add(out, "createSchema", values("schema", quote(schema.getName())), schema, 0, false);
            // The comment goes through alterStatements with no opposite, so it uses the same
            // commentSchema template as a later edit.
            if (schema.getComment() != null) out.addAll(alterStatements(schema, null, "comment"));
            // Within a schema, types and sequences come before tables, tables before views, and
            // functions and procedures before triggers.
            for (UserDataType type : schema.getUserDataTypes()) out.addAll(createStatements(type));
            for (Sequence sequence : schema.getSequences()) out.addAll(createStatements(sequence));
            for (Table table : schema.getTables()) out.addAll(createStatements(table));
            for (View view : schema.getViews()) out.addAll(createStatements(view));
            for (Sql sql : schema.getFunctions()) out.addAll(createStatements(sql));
            for (Sql sql : schema.getProcedures()) out.addAll(createStatements(sql));
            for (Trigger trigger : schema.getTriggers()) out.addAll(createStatements(trigger));
        } else if (unit instanceof Table table) {
            StringBuilder definitions = new StringBuilder();
            // Columns are joined with a comma, newline and tab; the first one gets only the tab.
            for (Column column : table.getAttributes()) definitions.append(definitions.isEmpty() ? "\t" : ",\n\t").append(columnDefinition(column));
            List<Index> separate = new ArrayList<>();
            for (Index index : table.getIndexes()) {
                // NORMAL indexes always get their own statement. Other kinds go inside CREATE
                // TABLE when the DBMS has the matching inline template, such as
                // sql.inlinePrimaryKey, and otherwise follow the table separately.
                String inline = index.getType() == IndexType.NORMAL ? null : sql("inline" + indexKey(index), indexValues(index));
                if (inline == null) separate.add(index);
                else definitions.append(",\n\t").append(inline);
            }
            // Check constraints always go inside CREATE TABLE, through inlineCheck.
            for (Constraint check : table.getConstraints()) definitions.append(",\n\t").append(sql("inlineCheck", values("name", quote(check.getName()), "text", check.getText())));
            Map<String, String> values = tableValues(table);
            values.put("definitions", definitions.toString());
            values.put("options", table.getOptions() == null || table.getOptions().isBlank() ? "" : " " + table.getOptions().trim());
            // CREATE TABLE comes first, then the table comment, column comments, separate indexes
            // and foreign keys.
            add(out, "createTable", values, table, 0, false);
            if (table.getComment() != null) out.addAll(alterStatements(table, null, "comment"));
            // Column comments become separate statements only when the commentColumn template
            // exists.
            if (def("sql.commentColumn") != null) for (Column column : table.getAttributes()) if (column.getComment() != null) out.addAll(alterStatements(column, null, "comment"));
            for (Index index : separate) out.addAll(createStatements(index));
            for (ForeignKey fk : table.getForeignKeys()) out.addAll(createStatements(fk));
        } else if (unit instanceof Column column) {
            add(out, "addColumn", columnValues(column), column, 0, false);
            if (column.getComment() != null && def("sql.commentColumn") != null) out.addAll(alterStatements(column, null, "comment"));
        } else if (unit instanceof Index index) {
            // NORMAL and UNIQUE_INDEX use createIndex, which takes uniqueness from ${unique}.
            // PRIMARY_KEY and UNIQUE_KEY use addPrimaryKey and addUnique.
            add(out, index.getType() == IndexType.NORMAL || index.getType() == IndexType.UNIQUE_INDEX ? "createIndex" : "add" + indexKey(index), indexValues(index), index, 0, false);
        } else if (unit instanceof ForeignKey fk) {
            add(out, "addForeignKey", foreignKeyValues(fk), fk, 0, false);
        } else if (unit instanceof Constraint check) {
            Map<String, String> values = tableValues(check.getEntity());
            values.put("name", quote(check.getName()));
            values.put("text", check.getText());
            add(out, "addCheck", values, check, 0, false);
        } else if (unit instanceof View view) {
            String script = view.getScript() == null ? "" : view.getScript().trim();
            // A script that already starts with create, in any case, is used as it is; anything
            // else is taken as the view's query.
            String text = script.toLowerCase(Locale.ROOT).startsWith("create") ? script : "CREATE VIEW " + qualified(view.getSchema(), view.getName()) + " AS " + script;
            out.add(new AlterStatement(text, view, 0, false));
        } else if (unit instanceof Sequence sequence) {
            add(out, "createSequence", sequenceValues(sequence), sequence, 0, false);
        } else if (unit instanceof Sql sql) {
            // Functions, procedures and triggers all land here and run their own text as written;
            // blank text gives nothing.
            if (sql.getText() != null && !sql.getText().isBlank()) out.add(new AlterStatement(sql.getText().trim(), sql, 0, false));
        } else if (unit instanceof UserDataType type) {
            // User data types go through AlterUserDataType, with no sync pair.
            out.addAll(alterUserDataType.create(null, type));
        } else if (unit instanceof DbPrincipal principal) {
            // The principal comes first, then its role memberships, then its grants.
            add(out, principal.getKind() == PrincipalKind.ROLE ? "createRole" : "createUser", principalValues(principal), principal, 0, false);
            for (PrincipalRole role : principal.getMemberOf()) out.addAll(createStatements(role));
            for (PrincipalGrant grant : principal.getGrants()) out.addAll(createStatements(grant));
        } else if (unit instanceof PrincipalRole role) {
            add(out, "grantRole", values("role", quote(role.getName()), "principal", quote(role.getPrincipal().getName())), role, 0, false);
        } else if (unit instanceof PrincipalGrant grant) {
            // A grant with no privileges produces no statement.
            if (!grant.getPrivileges().isEmpty()) add(out, "grant", grantValues(grant, grant.getPrivileges()), grant, 0, false);
        } else if (unit instanceof com.alravia.dbschema.schema.security.PermissionPlan plan) {
            for (DbPrincipal principal : plan.getPrincipals()) out.addAll(createStatements(principal));
        }
        return out;
    }

    /** The statements dropping the unit. */
    public List<AlterStatement> dropStatements(AbstractUnit unit) {
        // Only the unit's own statement is made; units it holds get none, and a project or plan
        // gives an empty list.
        List<AlterStatement> out = new ArrayList<>();
        if (unit instanceof Schema schema) {
            add(out, "dropSchema", values("schema", quote(schema.getName())), schema, 0, true);
        } else if (unit instanceof Table table) {
            add(out, "dropTable", tableValues(table), table, 0, true);
        } else if (unit instanceof Column column) {
            add(out, "dropColumn", columnValues(column), column, 0, true);
        } else if (unit instanceof Index index) {
            // Uses the same key choice as createStatements, with drop in place of create or add.
            add(out, index.getType() == IndexType.NORMAL || index.getType() == IndexType.UNIQUE_INDEX ? "dropIndex" : "drop" + indexKey(index), indexValues(index), index, 0, true);
        } else if (unit instanceof ForeignKey fk) {
            add(out, "dropForeignKey", foreignKeyValues(fk), fk, 0, true);
        } else if (unit instanceof Constraint check) {
            Map<String, String> values = tableValues(check.getEntity());
            values.put("name", quote(check.getName()));
            add(out, "dropCheck", values, check, 0, true);
        } else if (unit instanceof View view) {
            add(out, "dropView", values("view", qualified(view.getSchema(), view.getName())), view, 0, true);
        } else if (unit instanceof Sequence sequence) {
            add(out, "dropSequence", values("sequence", qualified(sequence.getSchema(), sequence.getName())), sequence, 0, true);
        } else if (unit instanceof Trigger trigger) {
            // name is the qualified trigger, trigger its bare quoted name, and table the qualified
            // owning table, or empty when there is none.
            add(out, "dropTrigger", values("name", qualified(trigger.getSchema(), trigger.getName()), "trigger", quote(trigger.getName()), "table",
                    trigger.getOwningTable() == null ? "" : qualified(trigger.getSchema(), trigger.getOwningTable().getName())), trigger, 0, true);
        } else if (unit instanceof Sql sql) {
            // isProcedure picks dropProcedure over dropFunction.
            add(out, sql.isProcedure() ? "dropProcedure" : "dropFunction", values("name", qualified(sql.getSchema(), sql.getName())), sql, 0, true);
        } else if (unit instanceof UserDataType type) {
            out.addAll(alterUserDataType.drop(null, type));
        } else if (unit instanceof DbPrincipal principal) {
            add(out, principal.getKind() == PrincipalKind.ROLE ? "dropRole" : "dropUser", principalValues(principal), principal, 0, true);
        } else if (unit instanceof PrincipalRole role) {
            add(out, "revokeRole", values("role", quote(role.getName()), "principal", quote(role.getPrincipal().getName())), role, 0, true);
        } else if (unit instanceof PrincipalGrant grant) {
            if (!grant.getPrivileges().isEmpty()) add(out, "revoke", grantValues(grant, grant.getPrivileges()), grant, 0, true);
        }
        return out;
    }

    /**
     * The statements renaming the unit from its old name to its current one; when the DBMS cannot
     * rename such a unit, null, and the caller drops and creates it.
     */
    public List<AlterStatement> renameStatements(AbstractUnit unit, String oldName) {
        List<AlterStatement> out = new ArrayList<>();
        String kind;
        Map<String, String> values;
        if (unit instanceof Table table) {
            kind = "renameTable";
            values = tableValues(table);
            // The old name is qualified with the table's current schema.
            values.put("oldTable", qualified(table.getSchema(), oldName));
        } else if (unit instanceof Column column) {
            kind = "renameColumn";
            values = columnValues(column);
        } else if (unit instanceof Index index) {
            kind = "renameIndex";
            values = indexValues(index);
        } else if (unit instanceof ForeignKey fk) {
            kind = "renameConstraint";
            values = foreignKeyValues(fk);
        } else if (unit instanceof Schema) {
            kind = "renameSchema";
            // Schemas and principals get only the oldName and newName values set below.
            values = values();
        } else if (unit instanceof DbPrincipal) {
            kind = "renamePrincipal";
            values = values();
        } else {
            // Null for kinds that have no rename at all.
            return null;
        }
        // Null, not empty, when the DBMS has no such template, which tells the caller to drop and
        // create instead.
        if (def("sql." + kind) == null) return null;
        values.put("oldName", quote(oldName));
        // Both names are quoted, so renaming column a to Order Id gives oldName a and newName
        // "Order Id".
        values.put("newName", quote(unit.getName()));
        add(out, kind, values, unit, 0, false);
        return out;
    }

    /**
     * The statements changing one property of the unit to its value in the unit; the opposite unit
     * is the one in the database (null when it is being created). A definition change drops and
     * creates the unit.
     */
    public List<AlterStatement> alterStatements(AbstractUnit unit, AbstractUnit opposite, String property) {
        List<AlterStatement> out = new ArrayList<>();
        // A sequence that already exists changes in place at priority 1. A new one, with no
        // opposite, falls through to the drop-and-create branch, which only creates it.
        if (property.equals("definition") && unit instanceof Sequence sequence && opposite != null) {
            // a sequence that a default uses can't be dropped: its options change in place
            add(out, "alterSequence", sequenceValues(sequence), sequence, 1, false);
        } else if (property.equals("definition") && unit instanceof Sql sql && !(unit instanceof Trigger) && opposite != null && def("sql.replaceCode") != null) {
            // a function that a trigger runs can't be dropped: it is replaced in place
            add(out, "replaceCode", values("text", sql.getText().trim().replaceFirst("(?i)^create\\s+(or\\s+replace\\s+)?", "")), sql, 1, false);
        } else if (property.equals("definition")) {
            // Drops the database's version, when there is one, and creates the model's.
            if (opposite != null) out.addAll(dropStatements(opposite));
            out.addAll(createStatements(unit));
        } else if (unit instanceof Column column) {
            Map<String, String> values = columnValues(column);
            // Picks the most specific key: mandatory or optional, default or noDefault,
            // commentColumn, or alterColumn followed by the property name, such as
            // alterColumn.type.
            String key = switch (property) {
                case "mandatory" -> column.isMandatory() ? "alterColumn.mandatory" : "alterColumn.optional";
                case "default" -> column.hasDefaultValue() ? "alterColumn.default" : "alterColumn.noDefault";
                case "comment" -> "commentColumn";
                default -> "alterColumn." + property;
            };
            // Falls back to the plain alterColumn template when the specific one is missing, and
            // adds nothing when that is missing too.
            add(out, def("sql." + key) != null ? key : "alterColumn", values, column, 1, false);
        } else if (unit instanceof Table table && property.equals("comment")) {
            Map<String, String> values = tableValues(table);
            // A removed comment is sent as NULL.
            values.put("comment", table.getComment() == null ? "NULL" : quoteString(table.getComment()));
            add(out, "commentTable", values, table, 1, false);
        } else if (unit instanceof Schema schema && property.equals("comment")) {
            add(out, "commentSchema", values("schema", quote(schema.getName()), "comment", schema.getComment() == null ? "NULL" : quoteString(schema.getComment())), schema, 1, false);
        } else if (unit instanceof PrincipalGrant grant && opposite instanceof PrincipalGrant old) {
            List<String> revoked = new ArrayList<>(old.getPrivileges());
            revoked.removeIf(p -> grant.getPrivileges().stream().anyMatch(p::equalsIgnoreCase));
            List<String> granted = new ArrayList<>(grant.getPrivileges());
            granted.removeIf(p -> old.getPrivileges().stream().anyMatch(p::equalsIgnoreCase));
            // The revoke runs at priority 0 with the drop flag, and the grant at priority 1.
            if (!revoked.isEmpty()) add(out, "revoke", grantValues(old, revoked), old, 0, true);
            // When the grant option changed, every current privilege is granted again, so the
            // option's text is issued along with each one.
            if (property.equals("grantOption")) granted = grant.getPrivileges();
            if (!granted.isEmpty()) add(out, "grant", grantValues(grant, granted), grant, 1, false);
        } else {
            // Any other property falls back to dropping the database's unit and creating the
            // model's.
            if (opposite != null) out.addAll(dropStatements(opposite));
            out.addAll(createStatements(unit));
        }
        return out;
    }

    /** CREATE and DROP of user data types: the script as written, and DROP TYPE where the DBMS has types. */
    public class AlterUserDataType {
        public List<AlterStatement> create(SyncPair pair, UserDataType type) {
            List<AlterStatement> out = new ArrayList<>();
            // The type's script runs as written, but only for a DBMS with a dropType template, and
            // only when the script is not blank.
            if (def("sql.dropType") != null && type.getScript() != null && !type.getScript().isBlank())
                out.add(new AlterStatement(type.getScript().trim(), type, 0, false));
            return out;
        }

        public List<AlterStatement> drop(SyncPair pair, UserDataType type) {
            List<AlterStatement> out = new ArrayList<>();
            // The type name is qualified with its schema; without a dropType template, nothing is
            // added.
            add(out, "dropType", values("type", qualified(type.getSchema(), type.getName())), type, 0, true);
            return out;
        }
    }
}
