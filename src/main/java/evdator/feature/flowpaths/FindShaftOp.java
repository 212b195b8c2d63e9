/*
 * Selects a network of flow paths around one chosen room. The user picks a connecting flow element
 * and a filter element in a dialog. FlowPathUtil.findConnectedZones gathers the rooms reached
 * through the connecting types. findConnectedFlowPathsOfTypes then collects their flow paths of
 * the included types, and those paths replace the selection. The change is wrapped in an undo step
 * that restores the previous selection. The enabled state follows selection.isSingleExclusive for
 * rooms.
 */
package evdator.feature.flowpaths;

import java.awt.GridBagLayout;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.Events;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.feature.comps.IContextMenuItem;
import evdator.gui.ContextMenuUtils;
import evdator.gui.MerlinComboBox;
import evdator.gui.ObjSource;

public class FindShaftOp extends AMerlinOp implements IContextMenuItem, IEventObserver {

	/**
	 * User interface hook to launch Dialogue Window
	 */
	final UIHook uiHook = new UIHook(this, Intl.intl("&Select Flowpath Network..."));

	public FindShaftOp() {
	}

	@Override
	public void update(Events events) {
		IEventRecord<IDomainObject> changelog = events.getEvents(IDomainObject.class);
		// Model reset and load are checked as well as selection changes, since each can change
		// what is selected.
		if (changelog.containsChange(EvdatorData.SELECTION_CHANGED)
				|| changelog.containsChange(EvdatorData.MODEL_RESET) || changelog.containsChange(EvdatorData.MODEL_LOADED)) {
			EvdatorData md = EvdatorApp.getAppData();
			assert md != null;
			updateEnabled(md);
		}
	}

	private void updateEnabled(EvdatorData vd) {
		setEnabled(vd.selection.isSingleExclusive(ISchematicRoom.class));
	}

	@Override
	public void addContextMenuItem(GroupedSequence root) {
		// Placed under the ENABLE_SELECT node of the context menu.
		root.getNode(ContextMenuUtils.ContextMenuNode.ENABLE_SELECT.id).add(uiHook);
	}

	@Override
	/*
	 * For the selected room, find the zones connected to it
	 * and select their associated flow paths
	 */
	public void run(EvdatorApp app, EvdatorData vd) {
		// The write lock is taken first and the read lock inside it. Both stay held across the
		// modal dialog and the selection change.
		try (EvdatorData.WriteLock write1 = vd.lockWrite()) {
			try (EvdatorData.ReadLock read1 = vd.lockRead()) {
				// orElseThrow throws if no room is selected, and the enabled check keeps the
				// action from running in that case.
				ISchematicRoom selectedRoom = (ISchematicRoom) vd.selection.flatten(ISchematicRoom.class).stream().findFirst()
						.orElseThrow();
				ShaftSelectionWindow shaftChooser = new ShaftSelectionWindow(app, vd, selectedRoom);
				// Only a dialog result of 1 goes on, and any other result leaves the selection
				// untouched with no undo step.
				if (shaftChooser.doModal() == 1) {
					Undo.begin(Intl.intl("Select Flowpath Network"));
					// The current selection is recorded for undo before it is cleared.
					Undo.insertUndoEntry_restoreSelection(vd);
					vd.selection.clear();
					FlowElementRoot elementRoot = vd.getComponentData(FlowElementData.GUID);
					FlowElement userSpecifiedConnection = shaftChooser.getChosenConnection();
					FlowElement userSpecifiedInclude = shaftChooser.getChosenSearchItem();
					// No connection choice gives an empty set of connection types, which is passed
					// as is to findConnectedZones.
					Set<FlowElement> connectionTypes = (userSpecifiedConnection != null)
							? Collections.singleton(userSpecifiedConnection) : Collections.emptySet();
					// No filter choice widens the filter to every FlowElement in the element root;
					// with three elements defined, all three are included.
					Set<FlowElement> includeTypes = (userSpecifiedInclude != null)
							? Collections.singleton(userSpecifiedInclude)
							: new HashSet<>(elementRoot.flatten(FlowElement.class));
					Set<ISchematicRoom> connectedZones = FlowPathUtil.findConnectedZones(selectedRoom,
							connectionTypes);
					Set<FlowPath> shaftPaths = FlowPathUtil.findConnectedFlowPathsOfTypes(connectedZones,
							includeTypes);
					vd.selection.selectAll(shaftPaths);
					// Closes the undo step begun above, after the new selection is in place.
					Undo.end(vd);
				}
			}
		}
	}

	/**
	 * Dialog showing the room's name read-only and two combos of the model's flow elements,
	 * offered with a "<None>" entry for the connection and "<Any>" for the filter.
	 */
	private static class ShaftSelectionWindow extends guiDialog {
		private static final long serialVersionUID = 1L;
		private final guiTextField zoneName;
		private final MerlinComboBox<FlowElement> connectionCombo;
		private final MerlinComboBox<FlowElement> searchCombo;

		public ShaftSelectionWindow(EvdatorApp app, EvdatorData data, ISchematicRoom searchRoot) {
			// 9: dialog button flags
			super(app.getMainFrame(), Intl.intl("Select Flowpaths"),
					9);

			guiPanel mainPanel = getDialogPane();
			mainPanel.setLayout(new GridBagLayout());
			zoneName = new guiTextField(searchRoot.getName());
			zoneName.setEditable(false);
			connectionCombo = new MerlinComboBox<>(data,
					ObjSource.fromModelRobust(data, FlowElement.class, Intl.intl("<None>")));
			searchCombo = new MerlinComboBox<>(data,
					ObjSource.fromModelRobust(data, FlowElement.class, Intl.intl("<Any>")));
			GridBagHelper builder = new GridBagHelper(mainPanel);
			builder.addRow(Intl.intl("Zone:"), 1.0, zoneName, 1.0);
			builder.addRow(Intl.intl("Connected By:"), 1.0, connectionCombo, 1.0);
			builder.addRow(Intl.intl("Filter By:"), 1.0, searchCombo, 1.0);
			builder.finalizeRows();
		}

		public FlowElement getChosenConnection() {
			// run treats a null result as no choice.
			return (FlowElement) connectionCombo.getSelectedItem();
		}

		public FlowElement getChosenSearchItem() {
			return (FlowElement) searchCombo.getSelectedItem();
		}
	}
}
