/*
 * Action that selects flow paths connected to the selected rooms, using
 * SelectConnectedSchematicObjs with ISchematicRoom as the source type and FlowPath as the target
 * type. It shows in the context menu and rechecks its enabled state on each selection event.
 */
package evdator.feature.flowpaths;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.SelectConnectedSchematicObjs;
import evdator.actions.SelectionObserver;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.feature.comps.IContextMenuItem;

/**
 * Action for selecting all flow paths connected to a zone
 */
public class FindFlowpathForZoneAction extends SelectConnectedSchematicObjs<ISchematicRoom, FlowPath> implements IContextMenuItem, IEventObserver {
	public FindFlowpathForZoneAction() {
		super(ISchematicRoom.class, FlowPath.class, Intl.intl("Select Connected Flowpaths"), "selectConnectFlowpath");
	}

	@Override
	public void update(Events events) {
		if(SelectionObserver.isSelectionEvent(events)) {
			final EvdatorData vd = EvdatorApp.getApp().getData();
			final FlowPathRoot root = vd.<FlowPathRoot> getComponentData(FlowPathsFeature.GUID);
			// Both must hold: at least one flow path exists and some room is selected.
			getHook().setEnabled(!root.flatten().isEmpty() && !vd.selection.isDeepEmpty(ISchematicRoom.class));
		}
	}
}
