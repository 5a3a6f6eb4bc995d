package unnamed;

/** What a foreign key does when the referenced row is deleted or updated; toString() is the SQL text. */
public enum ReferenceAction {
    noAction("NO ACTION"), restrict("RESTRICT"), cascade("CASCADE"), setNull("SET NULL"), setDefault("SET DEFAULT");

    private final String sql;

    ReferenceAction(String sql) { this.sql = sql; }

    /** The action named by SQL words such as "set null", ignoring case and blanks; noAction when unknown. */
    public static ReferenceAction fromSql(String text) {
        if (text != null) {
            String normalized = text.trim().replaceAll("\\s+", " ");
            for (ReferenceAction action : values()) if (action.sql.equalsIgnoreCase(normalized) || action.name().equalsIgnoreCase(normalized)) return action;
        }
        return noAction;
    }

    @Override
    public String toString() { return sql; }
}
