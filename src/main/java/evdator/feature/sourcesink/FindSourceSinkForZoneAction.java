/*
 * Action that selects sources/sinks connected to the selected rooms, using the generic
 * connected-objects action with room and source/sink types. Selection events re-evaluate its hook.
 * It is enabled only while the source/sink tree flattens to a non-empty list and the selection
 * holds a room at some depth.
 */
package evdator.feature.sourcesink;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.SelectConnectedSchematicObjs;
import evdator.actions.SelectionObserver;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;

class FindSourceSinkForZoneAction extends SelectConnectedSchematicObjs<ISchematicRoom, SourceSink> implements IEventObserver {
    public FindSourceSinkForZoneAction() {
        super(ISchematicRoom.class, SourceSink.class,
                Intl.intl("Select Connected Sources/Sinks"),
                "selectedConnectSourceSink");
    }

    @Override
    public void update(final Events events) {
        if (SelectionObserver.isSelectionEvent(events)) {
            final EvdatorData vd = EvdatorApp.getApp().getData();
            final SourceSinkRoot root = vd.getComponentData(SourceSinkFeature.GUID);
            getHook().setEnabled(!root.flatten().isEmpty()
                    && !vd.selection.isDeepEmpty(ISchematicRoom.class));
        }
    }
}
