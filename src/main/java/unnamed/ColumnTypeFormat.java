package unnamed;

/** How a column type is written: as in DDL, or for documentation. */
public enum ColumnTypeFormat {
    ddl, documentation
}
