package evdator.actions;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.beans.PropertyChangeListener;
import java.util.Set;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.TypedProp;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.CompositePropertyUtil;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.feature.comps.ISelectionTab;
import evdator.mv.gui.SelectionPropertyEditorPanel;

/**
 * Edits the properties of the selected objects in a dialog holding the selection property tabs.
 */
public class EditProps extends AMerlinOp implements IEventObserver
{
    public static final UIHook UI_HOOK = new UIHook(new EditProps(), Intl.intl("&Edit Properties...,-,Edit the properties of the selected objects,Edit the properties of the selected objects"));

    /** Made once and shown again each time, as it follows the selection by itself. */
    private SelectionPropertyEditorPanel d_panel;

    public EditProps()
    {
        SelectionObserver.add(this, IMerlinObj.class);
        update(null);
    }

    /** Enabled while a tab of the dialog applies to the selection. */
    @Override
    public void update(Events events)
    {
        EvdatorApp app = EvdatorApp.getApp();
        // Shared holds the properties every selected object supports; unshared holds those that
        // any of them supports. Each tab decides from both sets.
        Set<IMerlinObj> objs = app.getData().selection.getSelected(IMerlinObj.class);
        Set<TypedProp<?>> shared = CompositePropertyUtil.getSupportedProps(IMerlinObj.SupportMode.INTERSECTION, objs);
        Set<TypedProp<?>> unshared = CompositePropertyUtil.getSupportedProps(IMerlinObj.SupportMode.UNION, objs);
        // An empty selection keeps the command disabled even if a tab would accept the empty sets.
        setEnabled(!objs.isEmpty() && app.getComponents(ISelectionTab.class).stream().anyMatch(t -> t.isEnabled(shared, unshared)));
    }

    @Override
    public void run(EvdatorApp app, EvdatorData md)
    {
        // Made on the first run and bound to the model given then.
        if (d_panel == null)
            d_panel = new SelectionPropertyEditorPanel(md);
        // The panel fills its tabs on the event queue: the dialog is laid out and shown after that,
        // and laid out again when a tab is shown or hidden.
        EventQueue.invokeLater(() -> {
            guiDialog dlg = new guiDialog(app.getMainFrame(), Intl.intl("Edit Properties"), 1);
            PropertyChangeListener relayout = e -> dlg.pack();
            d_panel.addPropertyChangeListener(SelectionPropertyEditorPanel.TAB_SHOWN, relayout);
            dlg.getDialogPane().add(d_panel, BorderLayout.CENTER);
            dlg.doModal();
            // Removed after the dialog closes, so each run adds exactly one listener and later tab
            // changes do not pack a closed dialog.
            d_panel.removePropertyChangeListener(SelectionPropertyEditorPanel.TAB_SHOWN, relayout);
            // Edits are committed however the dialog closes. The panel is then taken out, so the
            // next dialog can hold it.
            d_panel.commit();
            dlg.getDialogPane().remove(d_panel);
        });
    }
}
