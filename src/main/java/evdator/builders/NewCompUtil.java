package evdator.builders;

import java.util.Collection;

import evdator.actions.FloorSortActions;
import evdator.actions.Undo;
import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.data.schematics.geom.ISchematicComp;

/**
 * Puts new schematic components into the model.
 */
public class NewCompUtil
{
    /**
     * Adds each component to the group of the level its height belongs to (the level's working
     * group, or a new level if one is made for it), recording the additions for undo (the caller
     * opens the undo step).
     *
     * @param select selects the new components
     */
    public static void addSchematicComps(EvdatorData md, boolean select, Collection<? extends ISchematicComp> comps)
    {
        // An empty collection adds nothing and leaves the selection and the undo step untouched.
        if (comps.isEmpty())
            return;
        for (ISchematicComp comp : comps)
        {
            @SuppressWarnings("unchecked")
            Composite<IMerlinObj> group = (Composite<IMerlinObj>) FloorSortActions.chooseGroup(md, comp);
            // The delete undo entry is inserted before the component joins the group.
            Undo.insertUndoEntry_delete(md, group, comp);
            group.add(comp);
        }
        if (select)
        {
            // The old selection is saved for undo before it is replaced by exactly the new
            // components.
            Undo.insertUndoEntry_restoreSelection(md);
            md.selection.set(comps);
        }
    }
}
