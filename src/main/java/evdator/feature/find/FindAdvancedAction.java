/*
 * Opens the advanced search dialog without blocking the main frame. The flag set at construction
 * chooses the dialog title and what object set it receives. With the flag set, it passes the
 * current selection; otherwise it passes null.
 */
package evdator.feature.find;

import java.util.Set;

import thunderheadeng.util.IdentityHashSet;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;

class FindAdvancedAction extends AMerlinOp
{
    private final boolean d_inSelection;
    
    public FindAdvancedAction(boolean inSelection)
    {
        d_inSelection = inSelection;
    }
    
    @Override
    public void run(EvdatorApp app, EvdatorData vd)
    {
        // TODO: expose in-selection to the search dialog.
        if (d_inSelection)
        {
            // Membership in the identity set is by reference, so two distinct objects that compare
            // equal are both kept.
            Set<IMerlinObj> objs =
                new IdentityHashSet<>(vd.selection.flatten(IMerlinObj.class));

            FindAdvancedDialog dlg = new FindAdvancedDialog(
                app.getMainFrame(),
                Intl.intl("Advanced Search in Selection"),
                vd,
                objs);

            dlg.doModeless();
        }
        
        else
        {
            FindAdvancedDialog dlg = new FindAdvancedDialog(
                app.getMainFrame(),
                Intl.intl("Advanced Search"),
                vd,
                null);

            dlg.doModeless();
        }
    }
}
