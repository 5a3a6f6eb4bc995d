package com.alravia.dbschema.diagram.model;

import java.util.List;

/** A node of the model tree; toString() is the text shown for it. */
public interface TreeUnit {
    List<TreeUnit> getChildren();
}
