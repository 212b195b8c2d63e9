/*
 * Adds a "Toggle Vectors" item to the results context menu that shows or hides the result vectors
 * the current selection resolves to. As an event observer it recomputes that leaf set on selection
 * changes, model reset or load, or DataNode changes, and enables the item only when the set is not
 * empty. When run, the operation recomputes the same set through the shared static getLeaves, so
 * the enabled state and the run agree. The visibility change happens under the model's write lock
 * inside one undo step.
 */
package evdator.feature.results;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Events;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.actions.Visibility;
import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.feature.comps.IContextMenuItem;
import evdator.gui.ContextMenuUtils;

/**
 * Shows or hides the result vectors of the selection: the selected path result leaves, those under
 * the selected results groups and those of the selected flow paths. All are shown when any is
 * hidden, else all are hidden; undoable.
 */
class ToggleVectorAction implements IContextMenuItem, IEventObserver
{
    /**
     * The constructor disables this hook; update enables it once the selection resolves to at
     * least one leaf.
     */
    final UIHook toggleVectors = new UIHook(new ToggleVectors(), Intl.intl("Toggle Vectors"), ResultsDataComp.icon_vectorBezier2);

    public ToggleVectorAction()
    {
        // enabled by the selection
        toggleVectors.setEnabled(false);
    }

    @Override
    public void addContextMenuItem(GroupedSequence root)
    {
        // Position 100 orders the item within the RESULTS node of the context menu.
        root.getNode(ContextMenuUtils.ContextMenuNode.RESULTS.id).add(100, toggleVectors);
    }

    @Override
    public void update(Events events)
    {
        IEventRecord<IDomainObject> changelog = events.getEvents(IDomainObject.class);
        // Only these events can change which leaves the selection resolves to, so any other event
        // skips the leaf walk.
        if (changelog.containsChange(EvdatorData.SELECTION_CHANGED) ||
                changelog.containsChange(EvdatorData.MODEL_RESET) ||
                changelog.containsChange(EvdatorData.MODEL_LOADED) ||
                events.isAffected(DataNode.class))
        {
            EvdatorData md = EvdatorApp.getAppData();
            // With no model loaded, md is null and the hook stays disabled without calling
            // getLeaves.
            toggleVectors.setEnabled(md != null && !getLeaves(md).isEmpty());
        }
    }

    private static Collection<DataNode.VisLeaf> getLeaves(EvdatorData md)
    {
        DataNode.ResultsRoot results = md.getComponentData(ResultsDataComp.GUID);
        // The LinkedHashSet drops a leaf reached twice, for example one selected directly and also
        // under a selected group, and keeps the selection order.
        Set<DataNode.VisLeaf> leaves = new LinkedHashSet<>();
        for (IMerlinObj obj : md.selection.<IMerlinObj>getSelected(IMerlinObj.class))
        {
            // The cases are tested in order: a leaf adds itself, a DataNode composite adds every
            // VisLeaf beneath it, and any other selected object is looked up in the results root
            // by flow path.
            if (obj instanceof DataNode.VisLeaf leaf)
                leaves.add(leaf);
            else if (obj instanceof DataNode && obj instanceof Composite<?> group)
                leaves.addAll(group.flatten(DataNode.VisLeaf.class));
            else
                leaves.addAll(results.getLeavesForFlowpath(obj));
        }
        return leaves;
    }

    private static class ToggleVectors extends AMerlinOp
    {
        @Override
        public void run(EvdatorApp app, EvdatorData md)
        {
            Collection<DataNode.VisLeaf> leaves = getLeaves(md);
            // For example, with three leaves of which one is hidden, anyMatch is true and all
            // three are shown; they are hidden only when every leaf is already visible.
            boolean show = leaves.stream().anyMatch(leaf -> !leaf.isVisible());
            try (EvdatorData.WriteLock ignored = md.lockWrite())
            {
                // Begin and end bracket the change so it is undone as one step; both run inside
                // the write lock.
                Undo.begin(Intl.intl("Toggle Vectors"));
                // The first list is made visible and the second hidden, so passing the leaves in
                // one and an empty list in the other moves every leaf in the same direction.
                Visibility.setVisibility(md, show ? leaves : List.of(), show ? List.of() : leaves, true);
                Undo.end(md);
            }
        }
    }
}
