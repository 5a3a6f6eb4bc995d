package com.alravia.dbschema.dbms;

/** What a DBMS calls a kind of unit, e.g. "Table" or, in a logical design, "Entity". */
public record TermAlias(String title, String label) {
}
