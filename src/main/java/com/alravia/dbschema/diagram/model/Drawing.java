package com.alravia.dbschema.diagram.model;

import com.alravia.dbschema.schema.Column;
import unnamed.Entity;

import java.util.ArrayList;
import java.util.List;

/** The depicts of a diagram and how they are shown. */
public class Drawing {
    /** A depict with more columns than this shows only its key columns after hideColumnsOnLargeDepicts. */
    static final int LARGE_DEPICT = 20;
    protected final List<Depict> depicts = new ArrayList<>();
    private boolean showSchemaName;

    public List<Depict> getDepicts() { return depicts; }

    public boolean isShowSchemaName() { return showSchemaName; }

    public void setShowSchemaName(boolean showSchemaName) { this.showSchemaName = showSchemaName; }

    public Depict getDepict(Entity entity) {
        for (Depict depict : depicts) if (depict.getEntity() == entity) return depict;
        return null;
    }

    /** Adds a depict of the entity, or returns the one it has. */
    public Depict attach(Entity entity) {
        Depict depict = getDepict(entity);
        if (depict == null) {
            depict = new Depict(entity);
            depicts.add(depict);
        }
        return depict;
    }

    /** Hides the columns that carry no key: neither primary, unique, indexed nor in a foreign key. */
    public void hideFunctionalColumns() {
        for (Depict depict : depicts) depict.getVisibleAttributes().removeIf(c -> !isKeyColumn(c));
    }

    public void hideColumnsOnLargeDepicts() {
        for (Depict depict : depicts) {
            if (depict.getVisibleAttributes().size() > LARGE_DEPICT) depict.getVisibleAttributes().removeIf(c -> !isKeyColumn(c));
        }
    }

    private static boolean isKeyColumn(Column column) {
        return column.hasMarker(1) || column.hasMarker(4) || column.hasMarker(8) || column.hasMarker(32) || column.hasMarker(64);
    }

    /** The depict whose entity the most foreign keys of this drawing point at; null when none is referred. */
    public Depict getMostReferredDepict() {
        Depict best = null;
        int bestCount = 0;
        for (Depict depict : depicts) {
            int count = depict.getEntity().getImportedRelations().size();
            if (count > bestCount) {
                best = depict;
                bestCount = count;
            }
        }
        return best;
    }
}
