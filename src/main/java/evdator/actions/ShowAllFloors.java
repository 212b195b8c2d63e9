/*
 * Makes every level visible in one undoable step, leaving the active level as it is.
 */
package evdator.actions;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;

/**
 * Shows every level.
 */
public class ShowAllFloors extends AMerlinOp
{
    public static final UIHook UI_HOOK = new UIHook(new ShowAllFloors(), Intl.intl("Show All Levels,-,Show all levels,Show all levels"));

    @Override
    public void run(EvdatorApp app, EvdatorData md)
    {
        try (EvdatorData.WriteLock lock = md.lockWrite())
        {
            Undo.begin(Intl.intl("Show All Levels"));
            // setVisible skips levels that are already shown, so only levels that change get an
            // undo entry, and the visibility of their members is left alone.
            for (Floor f : md.floors.getMembers(Floor.class))
                SetActiveFloor.setVisible(f, true);
            Undo.end(md);
        }
    }
}
