package com.alravia.dbschema.diagram.model;

import com.alravia.dbschema.schema.Column;
import unnamed.Entity;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/** An entity drawn on a diagram, with its place and the columns shown. */
public class Depict {
    private final Entity entity;
    private double x, y;
    private final Set<Column> visibleAttributes = new LinkedHashSet<>();
    /** The columns this depict has met: a column the entity gains later shows. */
    private final Set<Column> known = new HashSet<>();

    public Depict(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() { return entity; }

    public double getX() { return x; }

    public double getY() { return y; }

    public void setLocation(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public Set<Column> getVisibleAttributes() {
        for (Column column : entity.getAttributes()) if (known.add(column)) visibleAttributes.add(column);
        return visibleAttributes;
    }
}
