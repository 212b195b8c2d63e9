/*
 * Collects the selected components that report conflicts, together with each partner they conflict
 * with, and makes that set the selection as one undoable step. update reruns the same search on
 * every selection event or change to components, so the op is enabled only while some conflict
 * exists.
 */
package evdator.actions;

import java.util.Set;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicComp;

/**
 * Selects the components, among the selected ones and the members of selected groups, that are
 * in conflict (for example a room reaching outside its level), with the components they conflict
 * with.
 */
public class SelectConflictingComps extends AMerlinOp implements IEventObserver
{
    public static final UIHook UI_HOOK = new UIHook(new SelectConflictingComps(), Intl.intl("Select Conflicting Components,-,Select the components that are in conflict,Select the components that are in conflict"));

    public SelectConflictingComps()
    {
        SelectionObserver.add(this, ISchematicComp.class);
        update(null);
    }

    private static Set<ISchematicComp> getConflicting(EvdatorData md)
    {
        // This is an identity set kept in insertion order. If R reports a conflict with S, and S,
        // also selected, reports R, the result is still just R then S.
        Set<ISchematicComp> conflicting = new LinkedIdentityHashSet<>();
        for (ISchematicComp comp : md.selection.<ISchematicComp>getDeepSelected(ISchematicComp.class))
        {
            // The conflict type is ignored and only the partner in v1 is used; a component with no
            // conflicts adds nothing.
            for (Pair<ISchematicComp, ISchematicComp.ConflictType> conflict : comp.getConflicts())
            {
                conflicting.add(comp);
                conflicting.add(conflict.v1);
            }
        }
        return conflicting;
    }

    @Override
    public void update(Events events)
    {
        setEnabled(!getConflicting(EvdatorApp.getApp().getData()).isEmpty());
    }

    @Override
    public void run(EvdatorApp app, EvdatorData md)
    {
        Set<ISchematicComp> conflicting = getConflicting(md);
        if (conflicting.isEmpty())
            return;
        try (EvdatorData.WriteLock lock = md.lockWrite())
        {
            Undo.begin(Intl.intl("Select Conflicting Components"));
            Undo.insertUndoEntry_restoreSelection(md);
            md.selection.set(conflicting);
            Undo.end(md);
        }
    }
}
