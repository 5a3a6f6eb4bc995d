package com.alravia.dbschema.schema.security;

import com.alravia.dbschema.diagram.model.AbstractUnit;
import com.alravia.dbschema.schema.DbUnit;

/** A membership: the principal is member of the role with this name. */
public class PrincipalRole extends AbstractUnit implements DbUnit {
    private final DbPrincipal principal;
    private String database;

    public PrincipalRole(DbPrincipal principal, String name, String database) {
        super(name);
        this.principal = principal;
        this.database = database;
    }

    /** The member. */
    public DbPrincipal getPrincipal() { return principal; }

    @Override
    public AbstractUnit getParentUnit() { return principal; }

    @Override
    public String getDbId() { return principal.getDbId(); }

    public String getDatabase() { return database; }

    public void setDatabase(String database) { this.database = database; }

    @Override
    public String getSymbolicName() { return "Member Of"; }
}
