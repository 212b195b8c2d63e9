package evdator.feature.flowpaths;

import java.awt.EventQueue;
import java.util.Set;

import thunderheadeng.util.GroupedSequence;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.data.EvdatorData;
import evdator.feature.comps.IAppMenuItem;

/**
 * Launches the UI for creating and editing flow elements.
 */
public class EditFlowElementsMgrOp extends AMerlinOp implements IAppMenuItem{

	/**
	 * UI elements for opening the flow elements window.
	 */
	private final UIHook uiHook = new UIHook(this,
		Intl.intl("&Edit Flow Elements...,-,Edit flow elements"),
		FlowElementData.icon_contrast2_sm);

	/**
	 * Helper to bring up the flow elements editor. Makes the specified object selected on load
	 * @param app Application context.
	 * @param md Application data model.
	 * @param element Flow element to select on load.
	 */
	public static void showDlg(EvdatorApp app, EvdatorData md, FlowElement element) {
		FlowElementManager manager = new FlowElementManager(md, md.getComponentData(FlowElementData.GUID));
		FlowElementMgrDlg dlg = new FlowElementMgrDlg(app.getMainFrame(), md.getUnitSystem());
		// Building the dialog now but deferring init and the modal loop lets the current event
		// finish before the dialog blocks.
		EventQueue.invokeLater(() -> {
			dlg.init(md, manager, element);
			dlg.doModal();
		});
	}
	/**
	 * Helper to bring up the flow element editor. Makes the first currently selected flow element selected on load, if any.
	 * @param app Application context.
	 * @param md Application data model.
	 */
	public static void showDlg(EvdatorApp app, EvdatorData md) {
		FlowElementManager manager = new FlowElementManager(md, md.getComponentData(FlowElementData.GUID));
		FlowElementMgrDlg dlg = new FlowElementMgrDlg(app.getMainFrame(), md.getUnitSystem());

		EventQueue.invokeLater(() -> {
			// Read the selection inside the deferred task, so it reflects the state when the
			// dialog opens; with nothing selected it opens with no element chosen.
			Set<FlowElement> selected = md.selection.getSelected(FlowElement.class);
			dlg.init(md, manager,
				selected.iterator().hasNext() ? selected.iterator().next() : null);
			dlg.doModal();
		});
	}

	/**
	 * Sets up the action.
	 */
	public EditFlowElementsMgrOp() { }

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		showDlg(app, md);
	}

	@Override
	public void addMenuItems(GroupedSequence root) {
		// 20 is this item's position within the "model" menu group.
		root.getNode("model").add(20, uiHook);
	}

}
