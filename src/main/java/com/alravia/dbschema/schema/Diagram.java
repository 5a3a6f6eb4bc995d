/*
 * Keeps a project's diagram: a name plus the depicts from the drawing base, which it can list as
 * entities, look up by entity and lay out in a grid. The layout runs only for the simple action
 * and places depicts in their list order, row by row.
 */
package com.alravia.dbschema.schema;

import com.alravia.dbschema.diagram.model.Depict;
import com.alravia.dbschema.diagram.model.Drawing;
import unnamed.DiagramAction;
import unnamed.Entity;

import java.util.ArrayList;
import java.util.List;

/** A named diagram of a project. */
public class Diagram extends Drawing {
    /**
     * Column width of the grid, plus the height model of a depict: a base height and one row for
     * each visible attribute.
     */
    static final double CELL_WIDTH = 260, CELL_HEIGHT = 40, ROW_HEIGHT = 18;
    private final Project project;
    private String name;

    public Diagram(Project project, String name) {
        this.project = project;
        this.name = name;
    }

    public Project getProject() { return project; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    /**
     * Builds a new list in depict order on every call, so adding to it does not change the
     * diagram.
     */
    public List<Entity> getEntities() {
        List<Entity> entities = new ArrayList<>();
        for (Depict depict : depicts) entities.add(depict.getEntity());
        return entities;
    }

    public boolean containsDepictForEntity(Entity entity) { return getDepict(entity) != null; }

    /** Places the depicts in a grid of about square shape, row by row; groups do not exist here. */
    public void autoArrange(DiagramAction action) {
        // Any other action leaves every location unchanged.
        if (action != DiagramAction.SIMPLE) return;
        // Columns per row is the ceiling of the square root of the count, and at least 1: 10
        // depicts give 4 per row, so rows of 4, 4 and 2.
        int perRow = Math.max(1, (int) Math.ceil(Math.sqrt(depicts.size())));
        double y = 0, rowHeight = 0;
        for (int i = 0; i < depicts.size(); i++) {
            // At the start of each new row, moves down by the tallest depict of the row just
            // finished; a row whose tallest depict shows 5 attributes is 40 + 5 * 18 = 130 high.
            if (i > 0 && i % perRow == 0) {
                y += rowHeight;
                rowHeight = 0;
            }
            Depict depict = depicts.get(i);
            depict.setLocation((i % perRow) * CELL_WIDTH, y);
            rowHeight = Math.max(rowHeight, CELL_HEIGHT + depict.getVisibleAttributes().size() * ROW_HEIGHT);
        }
    }

    @Override
    public String toString() { return name; }
}
