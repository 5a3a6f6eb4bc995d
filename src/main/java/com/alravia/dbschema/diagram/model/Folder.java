package com.alravia.dbschema.diagram.model;

import java.util.ArrayList;
import java.util.List;

/** A named group of tree units, e.g. the root of a selection tree. */
public class Folder implements TreeUnit {
    private final String name;
    private final List<TreeUnit> children = new ArrayList<>();

    public Folder(String name) { this.name = name; }

    public Folder add(TreeUnit unit) {
        children.add(unit);
        return this;
    }

    @Override
    public List<TreeUnit> getChildren() { return children; }

    @Override
    public String toString() { return name; }
}
