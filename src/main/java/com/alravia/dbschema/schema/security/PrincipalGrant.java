/*
 * Records the privileges one principal holds on one object, using the object key as the unit name
 * and an object type fixed at creation. Privileges are a list of names plus a grant-option flag,
 * and the DBMS id comes from the principal.
 */
package com.alravia.dbschema.schema.security;

import com.alravia.dbschema.diagram.model.AbstractUnit;
import com.alravia.dbschema.schema.DbUnit;
import unnamed.SecurableType;

import java.util.ArrayList;
import java.util.List;

/** Privileges of a principal on one object; the name is the object key, e.g. "sales.orders". */
public class PrincipalGrant extends AbstractUnit implements DbUnit {
    private final DbPrincipal principal;
    private final SecurableType objectType;
    private List<String> privileges = new ArrayList<>();
    private boolean grantOption;

    public PrincipalGrant(DbPrincipal principal, SecurableType objectType, String objectName) {
        super(objectName);
        this.principal = principal;
        this.objectType = objectType;
    }

    public DbPrincipal getPrincipal() { return principal; }

    @Override
    public AbstractUnit getParentUnit() { return principal; }

    @Override
    public String getDbId() { return principal.getDbId(); }

    public SecurableType getObjectType() { return objectType; }

    public List<String> getPrivileges() { return privileges; }

    /**
     * Copies the given list, so later changes to the caller's list do not reach this grant; the
     * getter returns that internal copy, and changes made through it do.
     */
    public void setPrivileges(List<String> privileges) { this.privileges = new ArrayList<>(privileges); }

    public boolean isGrantOption() { return grantOption; }

    public void setGrantOption(boolean grantOption) { this.grantOption = grantOption; }

    @Override
    public String getSymbolicName() { return "Grant"; }
}
