/*
 * Keeps the tree units picked in a selection tree, compared by reference, so two distinct units
 * that are equal by equals() still count as separate picks.
 */
package com.alravia.dbschema.diagram.model;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/** The units picked in a selection tree, by identity. */
public class TreeSelection {
    private final Set<TreeUnit> selected = Collections.newSetFromMap(new IdentityHashMap<>());

    public void select(TreeUnit unit) { selected.add(unit); }

    public void deselect(TreeUnit unit) { selected.remove(unit); }

    public boolean isSelected(TreeUnit unit) { return selected.contains(unit); }

    public Set<TreeUnit> getSelected() { return selected; }
}
