package com.alravia.dbschema.schema;

import com.alravia.dbschema.diagram.model.AbstractUnit;

import java.util.ArrayList;

/** The children of one kind, looked up by name: exact first, then ignoring case. */
public class UnitList<T extends AbstractUnit> extends ArrayList<T> {
    public T getByName(String name) {
        if (name == null) return null;
        for (T unit : this) if (name.equals(unit.getName())) return unit;
        for (T unit : this) if (name.equalsIgnoreCase(unit.getName())) return unit;
        return null;
    }
}
