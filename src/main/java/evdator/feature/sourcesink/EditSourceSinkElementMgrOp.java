/*
 * Opens the source/sink element manager dialog and adds a menu entry that starts it. Both showDlg
 * overloads build a fresh manager over the element component data and a dialog owned by the main
 * frame. They then defer the dialog's init and doModal to a later event-queue turn. run delegates
 * to the overload that picks the element from the current selection.
 */
package evdator.feature.sourcesink;

import java.awt.EventQueue;
import java.util.Set;

import thunderheadeng.util.GroupedSequence;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.data.EvdatorData;
import evdator.feature.comps.IAppMenuItem;

public class EditSourceSinkElementMgrOp extends AMerlinOp implements IAppMenuItem {
    private final UIHook uiHook = new UIHook(this,
            Intl.intl("&Edit Source/Sink Element...,-,Edit source/sink element"),
            SourceSinkElementData.ICON);

    /**
     * The manager and dialog are built on the caller's thread, while init and the modal loop run
     * later on the event dispatch thread, so this method returns before the dialog is even shown.
     */
    public static void showDlg( final EvdatorApp app, final EvdatorData vd, final SourceSinkElement element ) {
        final SourceSinkElementManager manager = new SourceSinkElementManager(vd, vd.getComponentData(SourceSinkElementData.GUID));
        final SourceSinkElementMgrDlg dlg = new SourceSinkElementMgrDlg(app.getMainFrame(), vd, vd.getUnitSystem());

        EventQueue.invokeLater(() -> {
            dlg.init(vd, manager, element);
            dlg.doModal();
        });
    }

    public static void showDlg( final EvdatorApp app, final EvdatorData vd ) {
        final SourceSinkElementManager manager = new SourceSinkElementManager(vd, vd.getComponentData(SourceSinkElementData.GUID));
        final SourceSinkElementMgrDlg dlg = new SourceSinkElementMgrDlg(app.getMainFrame(), vd, vd.getUnitSystem());

        EventQueue.invokeLater(() -> {
            // The selection is read inside the deferred task, so it reflects the state when the
            // dialog opens; with nothing selected, init receives null.
            final Set<SourceSinkElement> selected = vd.selection.getSelected(SourceSinkElement.class);
            dlg.init(vd, manager, selected.iterator().hasNext() ? selected.iterator().next() : null);
            dlg.doModal();
        });
    }

    @Override
    public void run(final EvdatorApp app, final EvdatorData md) {
        showDlg(app, md);
    }

    @Override
    public void addMenuItems( final GroupedSequence root ) {
        // Slot 20 orders this entry among the items of the "model" menu group.
        root.getNode("model").add(20, uiHook);
    }
}
