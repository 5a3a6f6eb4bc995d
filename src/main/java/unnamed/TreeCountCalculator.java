package unnamed;

import com.alravia.dbschema.diagram.model.TreeUnit;

import java.util.List;
import java.util.function.Predicate;

/** The count shown beside a tree row: how many children the unit holds (those the filter accepts). */
public final class TreeCountCalculator {
    private final Predicate<TreeUnit> filter;

    /** A null filter counts every child. */
    public TreeCountCalculator(Predicate<TreeUnit> filter) {
        this.filter = filter;
    }

    /** The number of children of [unit], or null for a leaf, which shows no count. */
    public Integer countOf(TreeUnit unit) {
        List<TreeUnit> children = unit.getChildren();
        if (children == null || children.isEmpty()) return null;
        return filter == null ? children.size() : (int) children.stream().filter(filter).count();
    }
}
