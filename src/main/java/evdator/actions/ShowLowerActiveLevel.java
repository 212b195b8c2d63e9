/*
 * Shows the level just below the active one as one undoable step, whatever the show-lower-level
 * option says.
 */
package evdator.actions;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;

/**
 * Shows the level right below the active level.
 */
public class ShowLowerActiveLevel extends AMerlinOp
{
    public static final UIHook UI_HOOK = new UIHook(new ShowLowerActiveLevel(), Intl.intl("Show Lower Level,-,Show the level below the active level,Show the level below the active level"));

    @Override
    public void run(EvdatorApp app, EvdatorData md)
    {
        try (EvdatorData.WriteLock lock = md.lockWrite())
        {
            Undo.begin(Intl.intl("Show Lower Level"));
            // Below means the highest other level whose working Z is at or under the active one's.
            // With levels at 0, 3 and 6 and level 6 active, level 3 is shown; if no level
            // qualifies, nothing changes.
            SetActiveFloor.setFloorBelowVisible(md, md.floors.getActive(), true);
            Undo.end(md);
        }
    }
}
