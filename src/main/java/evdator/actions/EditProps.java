package evdator.actions;

import java.awt.BorderLayout;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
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

    @Override
    public void update(Events events)
    {
        setEnabled(!EvdatorApp.getApp().getData().selection.isEmpty(IMerlinObj.class));
    }

    @Override
    public void run(EvdatorApp app, EvdatorData md)
    {
        if (d_panel == null)
            d_panel = new SelectionPropertyEditorPanel(md);
        guiDialog dlg = new guiDialog(app.getMainFrame(), Intl.intl("Edit Properties"), 1);
        dlg.getDialogPane().add(d_panel, BorderLayout.CENTER);
        dlg.doModal();
        d_panel.commit();
        dlg.getDialogPane().remove(d_panel);
    }
}
