/*
 * Groups database principals under a project, from which it takes its DBMS id. createPrincipal
 * builds each principal with this plan as owner and appends it, and the principals form the plan's
 * single child list.
 */
package com.alravia.dbschema.schema.security;

import com.alravia.dbschema.diagram.model.AbstractUnit;
import com.alravia.dbschema.schema.DbUnit;
import com.alravia.dbschema.schema.Project;
import unnamed.PrincipalKind;

import java.util.List;

/** A named set of users and roles with their memberships and grants, planned for a project's database. */
public class PermissionPlan extends AbstractUnit implements DbUnit {
    private final Project project;
    private final PrincipalList principals = new PrincipalList();

    public PermissionPlan(Project project, String name) {
        super(name);
        this.project = project;
    }

    public Project getProject() { return project; }

    @Override
    public String getDbId() { return project.getDbId(); }

    public PrincipalList getPrincipals() { return principals; }

    /**
     * Checks no names, so two calls with the same name add two principals.
     */
    public DbPrincipal createPrincipal(String name, PrincipalKind kind) {
        DbPrincipal principal = new DbPrincipal(this, name, kind);
        principals.add(principal);
        return principal;
    }

    @Override
    public List<? extends List<? extends AbstractUnit>> childLists() { return List.of(principals); }
}
