/*
 * Moves the selected components onto the levels matching their heights, in one undoable step under
 * the model's write lock. getComps picks the sortable objects from the direct selection, and that
 * same call decides both whether the op is enabled and what run moves.
 */
package evdator.actions;

import java.util.Collection;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.data.schematics.Floor;
import evdator.data.schematics.geom.ISchematicComp;

/**
 * Moves the selected components onto the levels their heights belong to.
 */
public class SortByFloor extends AMerlinOp implements IEventObserver
{
    public static final UIHook UI_HOOK = new UIHook(new SortByFloor(), Intl.intl("Sort by &Level,-,Move the selected components to the levels at their heights,Move the selected components to the levels at their heights"));

    public SortByFloor()
    {
        SelectionObserver.add(this, IMerlinObj.class);
        update(null);
    }

    private static Collection<ISchematicComp> getComps(EvdatorData md)
    {
        return FloorSortActions.getSortableObjs(md, md.selection.getSelected(IMerlinObj.class));
    }

    @Override
    public void update(Events events)
    {
        setEnabled(!getComps(EvdatorApp.getApp().getData()).isEmpty());
    }

    @Override
    public void run(EvdatorApp app, EvdatorData md)
    {
        try (EvdatorData.WriteLock lock = md.lockWrite())
        {
            Undo.begin(Intl.intl("Sort by Level"));
            // Every level of the model is offered as a target, not only the visible or active one.
            // getComps is recomputed under the lock, so run works on the selection as it stands
            // now.
            FloorSortActions.resortComponents(md, getComps(md), md.floors.getMembers(Floor.class));
            Undo.end(md);
        }
    }
}
