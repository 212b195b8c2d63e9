/*
 * Action that selects the flow paths within a selected level, using SelectObjectsForLevel keyed by
 * the flow path feature's GUID. On each selection event it is enabled only if a flow path exists
 * and a Floor is selected.
 */
package evdator.feature.flowpaths;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.SelectObjectsForLevel;
import evdator.actions.SelectionObserver;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;

/**
 * Action for selecting all flow paths within a level
 */
class FindFlowpathForLevelAction extends SelectObjectsForLevel<FlowPath> implements IEventObserver {
	public FindFlowpathForLevelAction() {
		super(FlowPathsFeature.GUID, Intl.intl("Select Flowpaths within Level"), "selectLevelFlowpaths");
	}

	@Override
	public void update(Events events) {
		if(SelectionObserver.isSelectionEvent(events)) {
			final EvdatorData vd = EvdatorApp.getApp().getData();
			final FlowPathRoot root = vd.<FlowPathRoot> getComponentData(FlowPathsFeature.GUID);
			// If the flow path root holds no objects, the action stays disabled whatever floors
			// are selected.
			getHook().setEnabled(!root.flatten().isEmpty() && !vd.selection.isDeepEmpty(Floor.class));
		}
	}
}
