package unnamed;

/** The kinds of objects a grant can name. */
public enum SecurableType {
    schema, database, table, collection, view, function, procedure, sequence, other
}
