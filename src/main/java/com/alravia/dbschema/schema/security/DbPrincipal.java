/*
 * Models a user or role inside a permission plan, taking its parent and DBMS id from that plan. It
 * owns two child lists: the roles it belongs to and its grants. Its kind decides whether it shows
 * as a role or a user. Grants are kept one per object: a lookup by object type and name, ignoring
 * case, runs before any grant is created.
 */
package com.alravia.dbschema.schema.security;

import com.alravia.dbschema.diagram.model.AbstractUnit;
import com.alravia.dbschema.schema.DbUnit;
import com.alravia.dbschema.schema.UnitList;
import unnamed.PrincipalKind;
import unnamed.SecurableType;

import java.util.List;

/** A database user or role: the roles it is member of and the grants it holds. */
public class DbPrincipal extends AbstractUnit implements DbUnit {
    private final PermissionPlan plan;
    /**
     * Can be changed; setKind switches the symbolic name between "Role" and "User".
     */
    private PrincipalKind kind;
    private String database;
    private String options;
    private final UnitList<PrincipalRole> memberOf = new UnitList<>();
    private final UnitList<PrincipalGrant> grants = new UnitList<>();

    public DbPrincipal(PermissionPlan plan, String name, PrincipalKind kind) {
        super(name);
        this.plan = plan;
        this.kind = kind;
    }

    public PermissionPlan getPlan() { return plan; }

    @Override
    public AbstractUnit getParentUnit() { return plan; }

    @Override
    public String getDbId() { return plan.getDbId(); }

    public PrincipalKind getKind() { return kind; }

    public void setKind(PrincipalKind kind) { this.kind = kind; }

    /** The authentication database of a document model. */
    public String getDatabase() { return database; }

    public void setDatabase(String database) { this.database = database; }

    /** Free text appended to CREATE USER or CREATE ROLE. */
    public String getOptions() { return options; }

    public void setOptions(String options) { this.options = options; }

    public UnitList<PrincipalRole> getMemberOf() { return memberOf; }

    public UnitList<PrincipalGrant> getGrants() { return grants; }

    /**
     * Each call appends a new membership without looking for an existing one.
     */
    public PrincipalRole createMemberOf(String roleName, String database) {
        PrincipalRole role = new PrincipalRole(this, roleName, database);
        memberOf.add(role);
        return role;
    }

    /** The grant on the object, created with no privileges when missing. */
    public PrincipalGrant getOrCreateGrant(SecurableType type, String objectName) {
        // Matches on both type and name, so the same name under two object types gives two grants,
        // while "Sales.Orders" finds the grant named "sales.orders" of the same type.
        for (PrincipalGrant grant : grants) if (grant.getObjectType() == type && grant.getName().equalsIgnoreCase(objectName)) return grant;
        // A new grant starts with an empty privilege list and no grant option.
        PrincipalGrant grant = new PrincipalGrant(this, type, objectName);
        grants.add(grant);
        return grant;
    }

    @Override
    public List<? extends List<? extends AbstractUnit>> childLists() { return List.of(memberOf, grants); }

    /**
     * Any kind other than ROLE shows as "User".
     */
    @Override
    public String getSymbolicName() { return kind == PrincipalKind.ROLE ? "Role" : "User"; }
}
