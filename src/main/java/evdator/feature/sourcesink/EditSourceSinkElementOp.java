/*
 * Context-menu and double-click operation that opens the same manager dialog as the menu
 * operation. It observes events and recomputes its enabled state only when the selection changes
 * or the model is reset or loaded. It is enabled when the selection passes isSingleExclusive for
 * the element and element-root types. One hook serves both the double-click default action and the
 * context menu's create node.
 */
package evdator.feature.sourcesink;

import java.util.Collection;
import java.util.Collections;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Events;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.data.EvdatorData;
import evdator.feature.comps.IContextMenuItem;
import evdator.feature.comps.IDefaultAction;
import evdator.gui.ContextMenuUtils;

public class EditSourceSinkElementOp extends AMerlinOp implements IContextMenuItem, IDefaultAction, IEventObserver {
    final UIHook uiHook = new UIHook(this, Intl.intl("&Edit Source/Sink Element...,-,Edit source/sink element properties"));

    @Override
    public void run(EvdatorApp app, EvdatorData md) {
        EditSourceSinkElementMgrOp.showDlg(app, md);
    }

    @Override
    public void update( final Events  events ) {
        final IEventRecord< IDomainObject > changelog = events.getEvents(IDomainObject.class);

        if( changelog.containsChange(EvdatorData.SELECTION_CHANGED)
                || changelog.containsChange(EvdatorData.MODEL_RESET)
                || changelog.containsChange(EvdatorData.MODEL_LOADED) ) {
            // App data is fetched globally rather than taken from the event record; the assert
            // only checks it when assertions are enabled.
            final EvdatorData md = EvdatorApp.getAppData();
            assert md != null;
            updateEnabled(md);
        }
    }

    private void updateEnabled( final EvdatorData md ) {
        setEnabled(md.selection.isSingleExclusive(SourceSinkElement.class, SourceSinkElementRoot.class));
    }

    @Override
    public Collection<UIHook> getDoubleClickActions() {
        // Double-clicking a qualifying selection runs this operation, whose run method reads the
        // selection again through the dialog helper.
        return Collections.singleton(uiHook);
    }

    @Override
    public void addContextMenuItem(GroupedSequence root) {
        root.getNode(ContextMenuUtils.ContextMenuNode.CREATE.id).add(uiHook);
    }
}
