package com.alravia.dbschema.dbms.sync.engine.diffs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The statements that bring a database of one DBMS to a wanted state; equal statements are kept once. */
public class AlterScript {
    private final String dbId;
    private final List<AlterStatement> statements = new ArrayList<>();

    public AlterScript(String dbId) {
        this.dbId = dbId;
    }

    public String getDbId() { return dbId; }

    public void add(AlterStatement statement) {
        for (AlterStatement present : statements) if (present.toString().equals(statement.toString())) return;
        statements.add(statement);
    }

    public void addAll(Collection<AlterStatement> more) {
        for (AlterStatement statement : more) add(statement);
    }

    public void addAll(AlterScript other) { addAll(other.statements); }

    public boolean isEmpty() { return statements.isEmpty(); }

    /**
     * The statements in running order: drops first, then the rest, each taken as early as no
     * remaining statement must precede it; a cycle keeps the order of adding.
     */
    public List<AlterStatement> getStatements() {
        List<AlterStatement> remaining = new ArrayList<>(statements);
        List<AlterStatement> ordered = new ArrayList<>();
        while (!remaining.isEmpty()) {
            AlterStatement next = remaining.get(0);
            for (AlterStatement candidate : remaining) {
                boolean free = true;
                for (AlterStatement other : remaining) {
                    if (other != candidate && other.mustPrecede(candidate) && !candidate.mustPrecede(other)) {
                        free = false;
                        break;
                    }
                }
                if (free) {
                    next = candidate;
                    break;
                }
            }
            remaining.remove(next);
            ordered.add(next);
        }
        return ordered;
    }

    /** The script text: each statement ends with ';' and a blank line. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (AlterStatement statement : getStatements()) text.append(statement).append(";\n\n");
        return text.toString();
    }
}
