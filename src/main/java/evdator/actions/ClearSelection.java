/*
 * Deselects all objects as one undo step. It observes selection changes of any object type and is
 * enabled only while something is selected.
 */
package evdator.actions;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;

/**
 * Deselects everything.
 */
public class ClearSelection extends AMerlinOp implements IEventObserver
{
    public static final UIHook UI_HOOK = new UIHook(new ClearSelection(), Intl.intl("Clear Selection,-,Deselect all objects,Deselect all objects"));

    public ClearSelection()
    {
        SelectionObserver.add(this, Object.class);
        update(null);
    }

    @Override
    public void update(Events events)
    {
        setEnabled(!EvdatorApp.getApp().getData().selection.isEmpty());
    }

    @Override
    public void run(EvdatorApp app, EvdatorData md)
    {
        try (EvdatorData.WriteLock lock = md.lockWrite())
        {
            Undo.begin(Intl.intl("Clear Selection"));
            // The current selection is recorded before clearing, so undo brings it back.
            Undo.insertUndoEntry_restoreSelection(md);
            md.selection.clear();
            Undo.end(md);
        }
    }
}
