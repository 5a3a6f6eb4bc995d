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
        int n = statements.size();
        boolean[][] before = new boolean[n][n];
        int[] waiting = new int[n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                if (i != j && statements.get(i).mustPrecede(statements.get(j)) && !statements.get(j).mustPrecede(statements.get(i))) {
                    before[i][j] = true;
                    waiting[j]++;
                }
            }
        }
        boolean[] taken = new boolean[n];
        List<AlterStatement> ordered = new ArrayList<>();
        for (int step = 0; step < n; step++) {
            int next = -1;
            for (int i = 0; i < n && next < 0; i++) if (!taken[i] && waiting[i] == 0) next = i;
            for (int i = 0; i < n && next < 0; i++) if (!taken[i]) next = i;
            taken[next] = true;
            ordered.add(statements.get(next));
            for (int j = 0; j < n; j++) if (before[next][j]) waiting[j]--;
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
