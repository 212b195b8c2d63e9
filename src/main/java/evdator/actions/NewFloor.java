package evdator.actions;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import thunderheadeng.units.UnitDouble;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.data.schematics.Floor;

/**
 * Adds a new level above the highest one, one level height higher, and makes it active.
 */
public class NewFloor extends AMerlinOp
{
    public static final UIHook UI_HOOK = new UIHook(new NewFloor(), Intl.intl("New Level,-,Add a level above the highest level,Add a level above the highest level"));

    @Override
    public void run(EvdatorApp app, EvdatorData md)
    {
        // Collections.max throws on an empty list, so at least one level must exist.
        Floor top = Collections.max(md.floors.getMembers(Floor.class), Comparator.comparing(Floor::getWorkingZ));
        try (EvdatorData.WriteLock lock = md.lockWrite())
        {
            Undo.begin(Intl.intl("New Level"));
            // The new Z is the top level's Z plus its height: a top at 3 m with a height of 3 m
            // gives 6 m.
            createFloor(md, top.getWorkingZ().add(top.getHeight()), true, true);
            Undo.end(md);
        }
    }

    /**
     * Adds a level at the given Z, keeping the levels sorted by Z, and records it for undo (the
     * caller opens the undo step).
     *
     * @param setActive makes the new level the active one
     * @param select selects the new level
     */
    public static Floor createFloor(EvdatorData md, UnitDouble z, boolean setActive, boolean select)
    {
        Floor floor = new Floor(z);
        // ix counts the levels at or below z, so a level at the same Z goes after the existing
        // one. This assumes the members are already sorted by Z.
        int ix = 0;
        for (Floor f : md.floors.getMembers(Floor.class))
        {
            if (f.getWorkingZ().compareTo(z) > 0)
                break;
            ix++;
        }
        // The undo entry keeps ix, so undo removes the level from the same position.
        Undo.insertUndoEntry_deletePreserveIx(md, (Composite<IMerlinObj>) (Composite<?>) md.floors, floor, ix);
        md.floors.insert(List.<IMerlinObj>of(floor), ix);

        if (setActive)
            SetActiveFloor.setActive(md, floor);
        if (select)
        {
            Undo.insertUndoEntry_restoreSelection(md);
            md.selection.set(floor);
        }
        return floor;
    }
}
