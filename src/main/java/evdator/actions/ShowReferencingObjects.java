/*
 * Lists the objects that refer to the current selection, in a modeless dialog. `getReferencing`
 * asks `Dependencies` for references whose target is selected, and keeps each source that is
 * linked by something other than containment and that its entry point allows in referencing lists.
 * `run` shows that set in an `EvdatorObjsList`. `update` enables the action while the selection,
 * searched deeply, holds any `IMerlinObj`.
 */
package evdator.actions;

import java.util.Set;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.gui.dialogs.ShowObjectsDialog;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;

import evdator.EntryPointFactory;
import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.gui.EvdatorObjsList;
import evdator.util.Dependencies;

/**
 * Action to show objects which reference the selected object(s).
 * 
 */
public class ShowReferencingObjects extends AMerlinOp implements IEventObserver
{
    public static final UIHook UI_HOOK = new UIHook(new ShowReferencingObjects(), Intl.intl("Show Referencing Objects..."));

    public ShowReferencingObjects()
    {
        /*
         * Register to listen for changes in selection set, set enabled state.
         */
        SelectionObserver.add(this, IMerlinObj.class);
        update(null);
    }
    
    public static Set<IMerlinObj> getReferencing(EvdatorData md)
    {
        // An identity-based linked set holds each source once, in discovery order, even when it
        // references several selected objects.
        Set<IMerlinObj> referencing = new LinkedIdentityHashSet<>();        
        Dependencies.getObjReferences(md, Predicates.alwaysTrue(), obj -> md.selection.isSelected(obj), (src, link, target) -> {
            // A null link or a containment link is not counted, so parents that merely contain a
            // selected object are left out.
            if (link != null && link != DLink.CONTAINED_BY) {
                if (EntryPointFactory.get(src).canShowInReferencingLists(md,src)) {
                    referencing.add(src);
                }
            }
        });
        
        return referencing;
    }

    @Override
    public void run(EvdatorApp app, EvdatorData vd)
    {
        // The set is computed once when the action runs and is not refreshed if references change
        // while the dialog is open.
        Set<IMerlinObj> referencing = getReferencing(vd);
        ShowObjectsDialog<IMerlinObj> dlg = new ShowObjectsDialog<>(app.getActiveFrame(), Intl.intl("Show Referencing Objects"),
                new EvdatorObjsList(vd, Intl.intl("Select Referencing Objects"), true, true, referencing));
        dlg.doModeless();
    }
    
    @Override
    public void update(Events events)
    {
        final EvdatorData vd = EvdatorApp.getApp().getData();
        setEnabled(!vd.selection.isDeepEmpty(IMerlinObj.class));
    }
}
