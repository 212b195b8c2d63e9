/*
 * Opens the wind profile manager dialog for the current document, and keeps the context hook's
 * enabled state tied to the selection. run builds a manager over the document's wind profile root
 * data and opens a modal dialog on the first selected profile, if there is one. updateEnabled is a
 * static entry point that enables the operation only when the selection is a single exclusive wind
 * profile selection.
 */
package evdator.feature.windprofiles;

import java.util.Set;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.data.EvdatorData;

//----------------------------------------------------------------------------------------------------------------------
public class EditWindProfileOp extends AMerlinOp
{
    //------------------------------------------------------------------------------------------------------------------
    static public final UIHook UI_HOOK = new UIHook(new EditWindProfileOp(),
                          Intl.intl("&Edit Wind Profiles..., -, Edit wind profiles"));

    /**
     * This hook wraps its own op instance and carries the icon for the model menu, so the static
     * block and updateEnabled do not change its enabled state.
     */
    static public final UIHook UI_MENUITEM = new UIHook(new EditWindProfileOp(),
                          Intl.intl("&Edit Wind Profiles..., -, Edit wind profiles"),
                          WindProfileFeature.s_icon_windProfile);

    static
    {
        UI_HOOK.setEnabled(false);
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public void run(EvdatorApp app, EvdatorData vd)
    {
        WindProfileRoot dataRoot = vd.getComponentData(WindProfileFeature.GUID);

        WindProfileManager manager = new WindProfileManager(dataRoot);

        WindProfileMgrDlg dlg = new WindProfileMgrDlg(app.getMainFrame());
        Set<WindProfile> selected = vd.selection.getSelected(WindProfile.class);
        // Sets are unordered, so when several profiles are selected, which one the dialog starts
        // on is not fixed; an empty selection passes null.
        dlg.init(vd, manager, selected.iterator().hasNext() ? selected.iterator().next() : null);

        dlg.doModal();
    }

    //------------------------------------------------------------------------------------------------------------------
    static public void updateEnabled()
    {
        EvdatorData vd = EvdatorApp.getAppData();
        if(vd != null)
        {
            EditWindProfileOp op = (EditWindProfileOp) UI_HOOK.getMerOp();
            op.setEnabled(vd.selection.isSingleExclusive(WindProfileRoot.class, WindProfile.class));
        }
    }
}
