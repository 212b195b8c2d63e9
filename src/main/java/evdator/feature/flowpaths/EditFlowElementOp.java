package evdator.feature.flowpaths;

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

/**
 * Provides a UI for editing a flow element.
 */
public class EditFlowElementOp extends AMerlinOp implements IContextMenuItem, IDefaultAction, IEventObserver {
	/**
	 * UI widget for this action: a click-able button with its labels.
	 */
	final UIHook uiHook = new UIHook(this,
		Intl.intl("&Edit Flow Element...,-,Edit flow element properties"));

	/**
	 * Initializes (currently a no-op).
	 */
	public EditFlowElementOp() { }

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		// Opens the shared manager dialog, which starts on the first selected flow element.
		EditFlowElementsMgrOp.showDlg(app, md);
	}

	@Override
	public void update(Events events) {
		IEventRecord<IDomainObject> changelog = events.getEvents(IDomainObject.class);
		// Reset and load can swap out the selected objects, so they recheck the enabled state too,
		// not only selection changes.
		if(changelog.containsChange(EvdatorData.SELECTION_CHANGED)
				|| changelog.containsChange(EvdatorData.MODEL_RESET)
				|| changelog.containsChange(EvdatorData.MODEL_LOADED)) {
			EvdatorData md = EvdatorApp.getAppData();
			assert md != null;
			updateEnabled(md);
		}
	}

	/**
	 * Helper to set the enabled state, based on if a flow element is selected.
	 * @param md Application model.
	 * @see #update(Events)
	 */
	private void updateEnabled(EvdatorData md) {
		// Requires exactly one selected object and that it belongs only to the flow element types;
		// a mixed or multiple selection disables the edit.
		setEnabled(md.selection.isSingleExclusive(FlowElement.class, FlowElementRoot.class));
	}

	@Override
	public Collection<UIHook> getDoubleClickActions() {
		// Double-clicking a flow element runs the same hook as the context menu entry.
		return Collections.singleton(uiHook);
	}

	@Override
	public void addContextMenuItem(GroupedSequence root) {
		root.getNode(ContextMenuUtils.ContextMenuNode.CREATE.id).add(uiHook);
	}
}
