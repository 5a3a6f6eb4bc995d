package com.alravia.dbschema.diagram.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * Base of every model unit: a name, the name it had before a rename, a comment with tags and a
 * deletion mark. Children are the units of childLists(); refresh() drops the marked ones.
 */
public abstract class AbstractUnit implements TreeUnit {
    protected String name;
    private String priorName;
    private boolean markedForDeletion;
    private String comment;
    private List<String> commentTags = new ArrayList<>();

    protected AbstractUnit(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    /** Renames the unit and remembers the first prior name, so a sync can pair it by that name. */
    public void rename(String newName) {
        if (priorName == null && !Objects.equals(name, newName)) priorName = name;
        name = newName;
    }

    public String getPriorName() { return priorName; }

    public void setPriorName(String priorName) { this.priorName = priorName; }

    public boolean isMarkedForDeletion() { return markedForDeletion; }

    public void markForDeletion() { markedForDeletion = true; }

    public String getComment() { return comment; }

    public void setComment(String comment) { this.comment = comment; }

    public List<String> getCommentTags() { return commentTags; }

    public void setCommentTags(Collection<String> tags) { commentTags = tags == null ? new ArrayList<>() : new ArrayList<>(tags); }

    /** The unit owning this one, or null for a root. */
    public AbstractUnit getParentUnit() { return null; }

    /** The lists holding this unit's children, in tree order. */
    public List<? extends List<? extends AbstractUnit>> childLists() { return List.of(); }

    @Override
    public List<TreeUnit> getChildren() {
        List<TreeUnit> children = new ArrayList<>();
        for (List<? extends AbstractUnit> list : childLists()) children.addAll(list);
        return children;
    }

    /** Removes the children marked for deletion, then refreshes the remaining ones. */
    public void refresh() {
        for (List<? extends AbstractUnit> list : childLists()) {
            list.removeIf(AbstractUnit::isMarkedForDeletion);
            for (AbstractUnit unit : list) unit.refresh();
        }
    }

    /** The kind shown in badges and sync trees, e.g. "Table". */
    public String getSymbolicName() { return getClass().getSimpleName(); }

    @Override
    public String toString() { return name; }
}
