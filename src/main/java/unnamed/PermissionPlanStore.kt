/*
 * Stores each permission plan as a flat properties file and reads it back into a PermissionPlan.
 * save turns the plan's principals, their role memberships and their grants into indexed keys such
 * as p0.name, p0.m1.role and p0.g2.object. read walks the same indices from zero. The folder and
 * file paths both come from the plan's project and name, so rename has to delete the file under
 * the old name before saving under the new one. loadPlans reads every .properties file in the
 * project's folder.
 */
package unnamed

import com.alravia.dbschema.schema.Project
import com.alravia.dbschema.schema.security.PermissionPlan
import java.io.File
import java.util.Properties

/** True when the project's DBMS is a document database (users and roles in JavaScript, not SQL). */
fun usesDocumentModel(project: Project): Boolean = DocumentDbFamily.isMongoFamily(project.dbId)

/**
 * Keeps the permission plans of a project, one properties file per plan, in the folder
 * `<project file>.permissions` beside the project file (or, for an unsaved project, under the data
 * folder by project name).
 */
object PermissionPlanStore {

    // A saved project's plans go beside its file: for /work/shop.dbs the folder is
    // /work/shop.dbs.permissions. A project whose file is null falls back to a folder under the
    // data directory, named after the project name as passed through FileNames.sanitize.
    private fun folder(project: Project): File =
        project.file?.let { File(it.absoluteFile.parentFile, it.name + ".permissions") }
            ?: AppPaths.dataDirectory().resolve("permissions").resolve(FileNames.sanitize(project.name)).toFile()

    // The path comes from the plan's current name through FileNames.sanitize, so setting plan.name
    // without calling rename leaves the old file where it was.
    private fun file(plan: PermissionPlan): File = File(folder(plan.project), FileNames.sanitize(plan.name) + ".properties")

    /** The plans saved for [project], by name. */
    fun loadPlans(project: Project): List<PermissionPlan> {
        // listFiles returns null when the folder does not exist or cannot be listed, and that case
        // gives an empty list instead of an error.
        val files = folder(project).listFiles { f -> f.name.endsWith(".properties") } ?: return emptyList()
        // Plans are sorted by name ignoring case, so "beta" comes between "Alpha" and "Gamma".
        return files.map { read(project, it) }.sortedBy { it.name.lowercase() }
    }

    private fun read(project: Project, file: File): PermissionPlan {
        val p = Properties()
        file.inputStream().use { p.load(it) }
        // A name key in the file wins; a file without one takes the file name without .properties.
        val plan = PermissionPlan(project, p.getProperty("name", file.nameWithoutExtension))
        var i = 0
        // Indices must run from 0 without a gap, because reading stops at the first missing
        // p<i>.name: keys p0, p1 and p3 give two principals.
        while (p.getProperty("p$i.name") != null) {
            // valueOf throws IllegalArgumentException for a kind text that is not a PrincipalKind
            // constant, and that stops the whole load.
            val principal = plan.createPrincipal(p.getProperty("p$i.name"), PrincipalKind.valueOf(p.getProperty("p$i.kind")))
            principal.database = p.getProperty("p$i.database")
            principal.options = p.getProperty("p$i.options")
            var m = 0
            while (p.getProperty("p$i.m$m.role") != null) {
                principal.createMemberOf(p.getProperty("p$i.m$m.role"), p.getProperty("p$i.m$m.database"))
                m++
            }
            var g = 0
            while (p.getProperty("p$i.g$g.object") != null) {
                val grant = principal.getOrCreateGrant(SecurableType.valueOf(p.getProperty("p$i.g$g.type")), p.getProperty("p$i.g$g.object"))
                // A missing key becomes an empty string, and the blank filter turns it into an
                // empty list instead of one empty privilege; "SELECT,,INSERT" gives SELECT and
                // INSERT.
                grant.privileges = p.getProperty("p$i.g$g.privileges", "").split(',').filter { it.isNotBlank() }
                // toBoolean gives false for a missing key and for any text other than "true" in
                // any case.
                grant.isGrantOption = p.getProperty("p$i.g$g.grantOption").toBoolean()
                g++
            }
            i++
        }
        return plan
    }

    /** Writes [plan] over its file. */
    fun save(plan: PermissionPlan) {
        val p = Properties()
        p.setProperty("name", plan.name)
        for ((i, principal) in plan.principals.withIndex()) {
            p.setProperty("p$i.name", principal.name)
            p.setProperty("p$i.kind", principal.kind.name)
            // A null database or null options value writes no key, so read gets null back from
            // getProperty.
            principal.database?.let { p.setProperty("p$i.database", it) }
            principal.options?.let { p.setProperty("p$i.options", it) }
            for ((m, role) in principal.memberOf.withIndex()) {
                p.setProperty("p$i.m$m.role", role.name)
                role.database?.let { p.setProperty("p$i.m$m.database", it) }
            }
            for ((g, grant) in principal.grants.withIndex()) {
                p.setProperty("p$i.g$g.type", grant.objectType.name)
                p.setProperty("p$i.g$g.object", grant.name)
                // Joined with commas to match the split in read.
                p.setProperty("p$i.g$g.privileges", grant.privileges.joinToString(","))
                p.setProperty("p$i.g$g.grantOption", grant.isGrantOption.toString())
            }
        }
        val file = file(plan)
        // Creates the folder the first time a plan of the project is saved.
        file.parentFile.mkdirs()
        file.outputStream().use { p.store(it, "Permission plan") }
    }

    /** Renames [plan] and moves its file. */
    fun rename(plan: PermissionPlan, newName: String) {
        // The old file has to go before the name changes, because file(plan) builds its path from
        // the current name.
        delete(plan)
        plan.name = newName
        save(plan)
    }

    fun delete(plan: PermissionPlan) {
        file(plan).delete()
    }
}
