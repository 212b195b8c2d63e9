package evdator.actions;

import java.util.Set;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.FloorComposite;
import evdator.data.schematics.FloorOptions;

/**
 * Makes the selected level the active one. Only the active level stays shown, with the level
 * below it if the "show lower level" option is on.
 */
public class SetActiveFloor extends AMerlinOp implements IEventObserver
{
    public static final UIHook UI_HOOK = new UIHook(new SetActiveFloor(), Intl.intl("Set Active Level,-,Make the selected level the active level,Make the selected level the active level"));

    public SetActiveFloor()
    {
        SelectionObserver.add(this, Floor.class);
        update(null);
    }

    private static Floor getSelectedFloor(EvdatorData md)
    {
        // Unless isSingleExclusive holds there is no level to use; when it does, the set below is
        // not empty and next() does not throw.
        if (!md.selection.isSingleExclusive(Floor.class))
            return null;
        Set<Floor> sel = md.selection.getSelected(Floor.class);
        return sel.iterator().next();
    }

    @Override
    public void update(Events events)
    {
        EvdatorData md = EvdatorApp.getApp().getData();
        Floor floor = getSelectedFloor(md);
        // Disabled when the selected level is already the active one.
        setEnabled(floor != null && floor != md.floors.getActive());
    }

    @Override
    public void run(EvdatorApp app, EvdatorData md)
    {
        Floor floor = getSelectedFloor(md);
        if (floor == null)
            return;
        try (EvdatorData.WriteLock lock = md.lockWrite())
        {
            Undo.begin(Intl.intl("Set Active Level"));
            // Order matters: every level except the chosen one is hidden first, and only then is
            // the level below shown if the option is on, so the option wins over the loop.
            setActive(md, floor);
            for (Floor f : md.floors.getMembers(Floor.class))
                setVisible(f, f == floor);
            setFloorBelowVisible(md, floor, md.floorOptions.get(FloorOptions.SHOW_LOWER_FLOOR));
            Undo.end(md);
        }
    }

    /** Makes the level the active one, for undo (the caller opens the undo step). */
    static void setActive(EvdatorData md, Floor floor)
    {
        // The old active level is recorded before the change so undo can restore it.
        md.floors.insertUndoEntry_propRestore(FloorComposite.ACTIVE_FLOOR);
        md.floors.setActive(floor);
    }

    /** The level right below the given one, or null. */
    static Floor getFloorBelow(EvdatorData md, Floor floor)
    {
        // The highest other level whose working Z is at or below this one's; equal heights count
        // as below. With levels at 0, 3 and 6, the level at 6 gives the one at 3 and the level at
        // 0 gives null.
        Floor below = null;
        for (Floor f : md.floors.getMembers(Floor.class))
            if (f != floor && f.getWorkingZ().compareTo(floor.getWorkingZ()) <= 0
                    && (below == null || f.getWorkingZ().compareTo(below.getWorkingZ()) > 0))
                below = f;
        return below;
    }

    /** Shows or hides the level right below the given one, for undo. */
    public static void setFloorBelowVisible(EvdatorData md, Floor floor, boolean showBelow)
    {
        Floor below = getFloorBelow(md, floor);
        if (below != null)
            setVisible(below, showBelow);
    }

    /**
     * Sets a level's own visibility, for undo. The level clips what is drawn of its region; the
     * visibility of its members is left as it is.
     */
    static void setVisible(Floor floor, boolean visible)
    {
        // A level already in the wanted state adds no undo entry.
        if (floor.isVisible() == visible)
            return;
        floor.insertUndoEntry_propRestore(EvdatorData.VISIBILITY);
        floor.setVisible(visible);
    }
}
