package unnamed

import com.alravia.dbschema.diagram.model.AbstractUnit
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

        /** Leaves out of comparisons the schemas of the project that the selection does not hold. */
        @JvmStatic
        fun sync(project: com.alravia.dbschema.schema.Project, selection: com.alravia.dbschema.diagram.model.TreeSelection) {
            for (schema in project.schemas) if (!selection.isSelected(schema)) instance.exclude(schema)
        }
    }
}
