package com.alravia.dbschema.dbms.sync.engine.nodes;

import com.alravia.dbschema.dbms.Dbms;
import com.alravia.dbschema.dbms.sync.engine.diffs.AbstractDiff;
import com.alravia.dbschema.dbms.sync.engine.diffs.AlterScript;
import com.alravia.dbschema.dbms.sync.engine.diffs.AlterStatement;
import com.alravia.dbschema.dbms.sync.engine.diffs.ChangeDiff;
import com.alravia.dbschema.dbms.sync.engine.diffs.RenameDiff;
import com.alravia.dbschema.dbms.sync.engine.diffs.UnitCopier;
import com.alravia.dbschema.dbms.sync.model.SyncFilter;
import com.alravia.dbschema.diagram.model.AbstractUnit;
import com.alravia.dbschema.diagram.model.TreeUnit;
import com.alravia.dbschema.schema.Index;
import com.alravia.dbschema.schema.IndexType;
import com.alravia.dbschema.schema.Project;
import com.alravia.dbschema.schema.Schema;
import com.alravia.dbschema.schema.SchemaMapping;
import com.alravia.dbschema.schema.UserDataType;
import com.alravia.dbschema.schema.View;
import unnamed.ConnectorSession;
import unnamed.MergeOptions;
import unnamed.UnitDiff;
import unnamed.UserDataTypeCopyDiff;
import unnamed.UserDataTypeScriptDiff;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Two units that stand for each other, one per side (either may be missing), with their
 * differences and the pairs of their children. Building a pair compares the whole subtree.
 * Children pair by name ignoring case, then by a prior name (a rename), then a primary key with
 * the other primary key; schemas of the right side find their left schema through the mapping.
 */
public class SyncPair implements TreeUnit {
    private final AbstractUnit left, right;
    private final SyncPair parent;
    private final AbstractUnit extra;
    private final boolean flag;
    private final SchemaMapping mapping;
    private final List<SyncPair> children = new ArrayList<>();
    private final List<AbstractDiff> diffs = new ArrayList<>();
    private SyncAction action = SyncAction.none;
    private MergeOptions mergeOptions;
    private List<Runnable> deferred;

    public SyncPair(AbstractUnit left, AbstractUnit right) {
        this(left, right, null, null, false, null);
    }

    public SyncPair(AbstractUnit left, SchemaMapping mapping, AbstractUnit right) {
        this(left, right, null, null, false, mapping);
    }

    public SyncPair(AbstractUnit left, AbstractUnit right, SyncPair parent, AbstractUnit extra, boolean flag, SchemaMapping mapping) {
        this.left = left;
        this.right = right;
        this.parent = parent;
        this.extra = extra;
        this.flag = flag;
        this.mapping = mapping;
        compare();
    }

    public AbstractUnit getLeft() { return left; }

    public AbstractUnit getRight() { return right; }

    public AbstractUnit getExtra() { return extra; }

    public AbstractUnit getUnit(SyncSide side) { return side == SyncSide.left ? left : right; }

    /** The unit on that side of the parent pair; null for a root. */
    public AbstractUnit getParent(SyncSide side) { return parent == null ? null : parent.getUnit(side); }

    public SyncPair getParentPair() { return parent; }

    private SyncPair root() { return parent == null ? this : parent.root(); }

    public List<SyncPair> getChildPairs() { return children; }

    @Override
    public List<TreeUnit> getChildren() { return new ArrayList<>(children); }

    public List<AbstractDiff> getDiffs() { return diffs; }

    public SyncAction getAction() { return action; }

    // ---- compare

    private void compare() {
        AbstractUnit unit = left != null ? left : right;
        if (unit == null) return;
        if (left == null || right == null) {
            diffs.add(unit instanceof UserDataType ? new UserDataTypeCopyDiff(this) : new UnitDiff(this));
            return;
        }
        // Schemas paired through a mapping keep their different names.
        boolean mapped = left instanceof Schema && mapping != null;
        // A DBMS whose primary key takes no name (MariaDB's is PRIMARY) keeps none to rename.
        boolean unnamed = left instanceof Index index && index.getType() == IndexType.PRIMARY_KEY && !Dbms.get(index.getDbId()).def("sql.inlinePrimaryKey", "${name}").contains("${name}");
        if (!(left instanceof Project) && !mapped && !unnamed && !Objects.equals(left.getName(), right.getName())) diffs.add(new RenameDiff(this));
        for (String property : UnitCopier.properties(left)) {
            if (!Objects.equals(UnitCopier.value(left, property), UnitCopier.value(right, property))) diffs.add(new ChangeDiff(this, property));
        }
        if (left instanceof UserDataType l && right instanceof UserDataType r && !Objects.equals(squeeze(l.getScript()), squeeze(r.getScript()))) {
            diffs.add(new UserDataTypeScriptDiff(this));
        }
        if (left instanceof View || left instanceof UserDataType) return;
        List<? extends List<? extends AbstractUnit>> leftLists = left.childLists(), rightLists = right.childLists();
        for (int i = 0; i < leftLists.size(); i++) pairUp(leftLists.get(i), rightLists.get(i));
    }

    private static String squeeze(String text) {
        return text == null ? null : text.trim().replaceAll("\\s+", " ");
    }

    private void pairUp(List<? extends AbstractUnit> leftUnits, List<? extends AbstractUnit> rightUnits) {
        List<AbstractUnit> unmatched = new ArrayList<>(rightUnits);
        List<AbstractUnit> leftOnly = new ArrayList<>();
        List<AbstractUnit[]> matched = new ArrayList<>();
        for (int rule = 0; rule < 3; rule++) {
            for (AbstractUnit l : rule == 0 ? leftUnits : new ArrayList<>(leftOnly)) {
                AbstractUnit r = match(l, unmatched, rule);
                if (r != null) {
                    unmatched.remove(r);
                    leftOnly.remove(l);
                    matched.add(new AbstractUnit[]{l, r});
                } else if (rule == 0) {
                    leftOnly.add(l);
                }
            }
        }
        for (AbstractUnit l : leftUnits) {
            AbstractUnit r = null;
            for (AbstractUnit[] m : matched) if (m[0] == l) r = m[1];
            children.add(new SyncPair(l, r, this, null, flag, mapping));
        }
        for (AbstractUnit r : unmatched) children.add(new SyncPair(null, r, this, null, flag, mapping));
    }

    private AbstractUnit match(AbstractUnit l, List<AbstractUnit> candidates, int rule) {
        for (AbstractUnit r : candidates) {
            boolean found = switch (rule) {
                case 0 -> l instanceof Schema ls && r instanceof Schema rs && mapping != null
                        ? mapping.getLocalSchema(ls.getProject(), rs.getNameWithCatalog()) == ls
                        : l.getName().equalsIgnoreCase(r.getName());
                case 1 -> l.getName().equalsIgnoreCase(r.getPriorName()) || r.getName().equalsIgnoreCase(l.getPriorName());
                default -> l instanceof Index li && r instanceof Index ri && li.getType() == IndexType.PRIMARY_KEY && ri.getType() == IndexType.PRIMARY_KEY;
            };
            if (found) return r;
        }
        return null;
    }

    /** The number of differences in this pair and all pairs under it. */
    public int getDiffCount() {
        int count = diffs.size();
        for (SyncPair child : children) count += child.getDiffCount();
        return count;
    }

    // ---- actions and filters

    public void setAction(SyncAction action, boolean recursive) {
        this.action = action;
        if (recursive) for (SyncPair child : children) child.setAction(action, true);
    }

    /** How many units of that side a merge of the pairs with this action would delete. */
    public int actionWillDrop(SyncAction action, SyncSide side, boolean flag) {
        int count = this.action == action && getUnit(side) != null && getUnit(side.opposite()) == null ? 1 : 0;
        for (SyncPair child : children) count += child.actionWillDrop(action, side, flag);
        return count;
    }

    /** Drops the diffs the filter rejects, then the child pairs left without any diff. */
    public void removeIf(SyncFilter filter) {
        diffs.removeIf(filter::rejectDiff);
        for (SyncPair child : children) child.removeIf(filter);
        children.removeIf(child -> child.getDiffCount() == 0);
    }

    // ---- merge

    public void mergeInto(SyncSide side, SyncAction action) {
        mergeInto(side, action, (MergeOptions) null);
    }

    /** Merges with the given diagram (a Drawing receives the tables the merge adds). */
    public void mergeInto(SyncSide side, SyncAction action, Object diagram) {
        mergeInto(side, action, diagram == null ? null : new MergeOptions(false, diagram));
    }

    /**
     * Makes that side equal to the opposite one, for the pairs with the given action (every pair
     * when null). Foreign keys are added last, and units marked for deletion are removed at the end.
     */
    public void mergeInto(SyncSide side, SyncAction action, MergeOptions options) {
        mergeOptions = options;
        deferred = new ArrayList<>();
        try {
            mergePairs(side, action, options);
            for (int i = 0; i < deferred.size(); i++) deferred.get(i).run();
            AbstractUnit unit = getUnit(side);
            if (unit != null) unit.refresh();
        } finally {
            deferred = null;
            mergeOptions = null;
        }
    }

    private void mergePairs(SyncSide side, SyncAction action, MergeOptions options) {
        if (action == null || this.action == action) for (AbstractDiff diff : diffs) diff.merge(side, options);
        for (SyncPair child : children) child.mergePairs(side, action, options);
    }

    /** Runs the work after the merge that runs, or at once when none does. */
    public void defer(Runnable work) {
        SyncPair root = root();
        if (root.deferred != null) root.deferred.add(work);
        else work.run();
    }

    public MergeOptions getMergeOptions() { return root().mergeOptions; }

    // ---- scripts

    /** The statements that make a database holding the opposite side equal to that side; a SyncFilter leaves diffs out. */
    public AlterScript generateCommitScript(String dbId, Object filter, SyncSide side) {
        AlterScript script = new AlterScript(dbId);
        collect(script, dbId, filter instanceof SyncFilter syncFilter ? syncFilter : null, side);
        return script;
    }

    private void collect(AlterScript script, String dbId, SyncFilter filter, SyncSide side) {
        for (AbstractDiff diff : diffs) if (filter == null || !filter.rejectDiff(diff)) script.addAll(diff.commitInto(dbId, side, false));
        for (SyncPair child : children) child.collect(script, dbId, filter, side);
    }

    /**
     * Runs the script of that side in the session, statement by statement. A refused statement does
     * not stop the others, except those that depend on it, which are left unrun; any refusal ends
     * in a SyncCommitException. Commit and rollback are the caller's.
     */
    protected void commitIntoDatabase(ConnectorSession session, SyncSide side, Object filter) throws SQLException {
        AlterScript script = generateCommitScript(session.dbId(), filter, side);
        List<StatementFailure> failures = new ArrayList<>();
        List<AlterStatement> notRun = new ArrayList<>();
        for (AlterStatement statement : script.getStatements()) {
            boolean blocked = false;
            for (StatementFailure failure : failures) blocked |= failure.getStatement().blocks(statement);
            for (AlterStatement skipped : notRun) blocked |= skipped.blocks(statement);
            if (blocked) {
                notRun.add(statement);
                continue;
            }
            try {
                session.execute(statement.toString());
            } catch (SQLException e) {
                failures.add(new StatementFailure(statement, e));
            }
        }
        if (!failures.isEmpty()) throw new SyncCommitException(failures, notRun);
    }

    // ---- text

    public String toString(int indent) {
        StringBuilder text = new StringBuilder("  ".repeat(indent)).append(this);
        for (AbstractDiff diff : diffs) text.append(" [").append(diff.getDiffString(SyncSide.left)).append(" | ").append(diff.getDiffString(SyncSide.right)).append(']');
        text.append('\n');
        for (SyncPair child : children) text.append(child.toString(indent + 1));
        return text.toString();
    }

    @Override
    public String toString() {
        AbstractUnit unit = left != null ? left : right;
        return unit == null ? "" : unit.getSymbolicName() + " " + unit.getName();
    }
}
