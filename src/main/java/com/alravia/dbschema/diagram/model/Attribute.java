package com.alravia.dbschema.diagram.model;

import com.alravia.dbschema.schema.Column;

/** A column as the diagram shows it. */
public interface Attribute {
    String getName();

    /** 0 for a top-level column, 1 for a column nested in it, and so on. */
    static int nestingDepth(Column column) {
        int depth = 0;
        for (Column parent = column.getParentColumn(); parent != null; parent = parent.getParentColumn()) depth++;
        return depth;
    }
}
