/*
 * Action that selects the sources/sinks within the selected levels, built on the generic
 * level-selection action keyed by this feature's component id. On each selection event it enables
 * its hook only when at least one source/sink exists and a floor is selected somewhere in the
 * selection's depth.
 */
package evdator.feature.sourcesink;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.SelectObjectsForLevel;
import evdator.actions.SelectionObserver;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;

class FindSourceSinkForLevelAction extends SelectObjectsForLevel<SourceSink> implements IEventObserver {
    public FindSourceSinkForLevelAction() {
        super(SourceSinkFeature.GUID, Intl.intl("Select Sources/Sinks within Level"), "selectLevelSourceSink");
    }

    @Override
    public void update(final Events events) {
        if (SelectionObserver.isSelectionEvent(events)) {
            final EvdatorData vd = EvdatorApp.getApp().getData();
            final SourceSinkRoot root = vd.getComponentData(SourceSinkFeature.GUID);
            getHook().setEnabled(!root.flatten().isEmpty()
                    && !vd.selection.isDeepEmpty(Floor.class));
        }
    }
}
