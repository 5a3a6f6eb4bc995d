package com.alravia.dbschema.diagram.model;

import com.alravia.dbschema.schema.Column;
import unnamed.Entity;

import java.util.LinkedHashSet;
import java.util.Set;

/** An entity drawn on a diagram, with its place and the columns shown. */
public class Depict {
    private final Entity entity;
    private double x, y;
    private final Set<Column> visibleAttributes = new LinkedHashSet<>();

    public Depict(Entity entity) {
        this.entity = entity;
        visibleAttributes.addAll(entity.getAttributes());
    }

    public Entity getEntity() { return entity; }

    public double getX() { return x; }

    public double getY() { return y; }

    public void setLocation(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public Set<Column> getVisibleAttributes() { return visibleAttributes; }
}
