/*
 * Replaces the selection with the direct children of the selected objects as one undoable step.
 * The op stays enabled only while the selected objects have at least one child.
 */
package evdator.actions;

import java.util.Set;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;

/**
 * Replaces the selection with the direct sub-items (children) of the selected objects.
 */
public class SelectSubitems extends AMerlinOp implements IEventObserver
{
    public static final UIHook UI_HOOK = new UIHook(new SelectSubitems(), Intl.intl("Select Sub-items,-,Select the sub-items of the selected objects,Select the sub-items of the selected objects"));

    public SelectSubitems()
    {
        SelectionObserver.add(this, IMerlinObj.class);
        update(null);
    }

    private static Set<IMerlinObj> getSubitems(EvdatorData md)
    {
        // Only the top-level selection is read, and only one level down. Selecting groups G
        // (children a, b) and H (child c) gives a, b, c in that order, and a child reached twice
        // appears once. Selected objects without children drop out of the selection.
        Set<IMerlinObj> items = new LinkedIdentityHashSet<>();
        for (IMerlinObj obj : md.selection.getSelected(IMerlinObj.class))
            items.addAll(obj.getChildren());
        return items;
    }

    @Override
    public void update(Events events)
    {
        setEnabled(!getSubitems(EvdatorApp.getApp().getData()).isEmpty());
    }

    @Override
    public void run(EvdatorApp app, EvdatorData md)
    {
        Set<IMerlinObj> items = getSubitems(md);
        if (items.isEmpty())
            return;
        try (EvdatorData.WriteLock lock = md.lockWrite())
        {
            Undo.begin(Intl.intl("Select Sub-items"));
            Undo.insertUndoEntry_restoreSelection(md);
            md.selection.set(items);
            Undo.end(md);
        }
    }
}
