/*
 * Models a foreign key as a relation owned by its source table, pointing at a target table that
 * can be changed later. Column pairs are kept in two parallel lists that addColumns fills
 * together, so position i in the source list matches position i in the target list. Delete and
 * update actions start as no action until a setter changes them. The virtual flag is stored here
 * and read through the relation interface.
 */
package com.alravia.dbschema.schema;

import com.alravia.dbschema.diagram.model.AbstractUnit;
import unnamed.Entity;
import unnamed.ReferenceAction;
import unnamed.Relation;

import java.util.ArrayList;
import java.util.List;

/** A foreign key from columns of its table to columns of the target table. */
public class ForeignKey extends AbstractUnit implements Relation, DbUnit {
    private final Table entity;
    private Table targetEntity;
    /**
     * Both lists grow together in addColumns and so keep the same length; the getters return these
     * live lists, so adding to only one of them would break the pairing.
     */
    private final List<Column> sourceAttributes = new ArrayList<>();
    private final List<Column> targetAttributes = new ArrayList<>();
    private boolean virtual;
    private ReferenceAction deleteAction = ReferenceAction.noAction;
    private ReferenceAction updateAction = ReferenceAction.noAction;

    public ForeignKey(Table entity, String name, Table targetEntity) {
        super(name);
        this.entity = entity;
        this.targetEntity = targetEntity;
    }

    @Override
    public Table getEntity() { return entity; }

    @Override
    public AbstractUnit getParentUnit() { return entity; }

    @Override
    public String getDbId() { return entity.getDbId(); }

    public Table getTargetEntity() { return targetEntity; }

    public void setTargetEntity(Table targetEntity) { this.targetEntity = targetEntity; }

    /**
     * Appends one pair; for a key (a, b) -> (x, y), call it twice, first with (a, x) and then with
     * (b, y), because the call order sets which columns match.
     */
    public void addColumns(Column source, Column target) {
        sourceAttributes.add(source);
        targetAttributes.add(target);
    }

    @Override
    public List<Column> getSourceAttributes() { return sourceAttributes; }

    @Override
    public List<Column> getTargetAttributes() { return targetAttributes; }

    @Override
    public boolean isVirtual() { return virtual; }

    public void setVirtual(boolean virtual) { this.virtual = virtual; }

    public ReferenceAction getDeleteAction() { return deleteAction; }

    public void setDeleteAction(ReferenceAction deleteAction) { this.deleteAction = deleteAction; }

    public ReferenceAction getUpdateAction() { return updateAction; }

    public void setUpdateAction(ReferenceAction updateAction) { this.updateAction = updateAction; }

    @Override
    public String getSymbolicName() { return "Foreign Key"; }
}
