package unnamed

import com.alravia.dbschema.diagram.model.AbstractUnit
import com.alravia.dbschema.diagram.model.TreeSelection
import com.alravia.dbschema.schema.Project
import java.util.Collections
import java.util.IdentityHashMap

/** The units left out of comparisons, e.g. those a user excluded; their statements are not generated. */
class ComparisonSync {
    private val excluded: MutableSet<AbstractUnit> = Collections.newSetFromMap(IdentityHashMap())

    fun exclude(unit: AbstractUnit) {
        excluded.add(unit)
    }

    fun isExcluded(unit: AbstractUnit): Boolean = unit in excluded

    companion object {
        @JvmField
        val instance = ComparisonSync()

        /** Limits the comparisons of the project to the selected schemas: the others are excluded. */
        @JvmStatic
        fun sync(project: Project, selection: TreeSelection) {
            for (schema in project.schemas) {
                if (!selection.isSelected(schema)) instance.exclude(schema)
            }
        }
    }
}
