package evdator.feature.results;

import java.awt.EventQueue;
import java.util.Collection;
import java.util.function.Predicate;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.Predicates;

import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.EvdatorEvents;
import evdator.util.MerlinUtil;

/**
 * Marks the results data stale once a change is made to the overall model.
 *
 */
public class ResultsModelChangeObserver implements IEventObserver {
    /**
     * Selection, preference, animation and visibility events don't touch model content, so they
     * never make results stale.
     */
    private static final Predicate<Object> s_ignoreFilter = Predicates.or(Filters.accept(
            EvdatorData.SELECTION_CHANGED,
            EvdatorData.PREFS_CHANGED,
            DataNodeAnimator.ANIMATION_CHANGED
    ),
            MerlinUtil::isVisibilityEvent
    );

    @Override
    public void update(Events events) {
        final IEventRecord<IDomainObject> domainRecord = events.getEvents(IDomainObject.class);

        // Reset, load and save don't count as edits, so they leave the stale flag unchanged; nor
        // does a batch that keeps the modified flag as it was (results or display settings shown).
        if (domainRecord.containsChange(EvdatorData.MODEL_RESET)
                || domainRecord.containsChange(EvdatorData.MODEL_LOADED)
                || domainRecord.containsChange(EvdatorData.MODEL_SAVED)
                || domainRecord.containsChange(EvdatorData.MODIFIED_CHANGED)) {
            return;
        }
        boolean canIgnore = domainRecord.allChangesMatch(s_ignoreFilter);
        if (canIgnore) {
            return;
        }

        final IEventRecord<?> eventRecord = events.getEvents(IMerlinObj.class, DataNode.class);
        // a completed simulation produces fresh results, so its changes don't make them stale
        if (eventRecord.containsChange(EvdatorEvents.SimulationComplete.class)) {
            return;
        }

        boolean isStale = eventRecord.hasChangedObjs() || eventRecord.hasAddedObjs() || eventRecord.hasRemovedObjs();

        // mark stale later on the event queue, as a separate op
        if (isStale) {
            // The write is deferred because it needs the write lock and is itself a model change;
            // running it inside this update would re-enter event handling.
            EventQueue.invokeLater(() -> {
                MarkStaleOp op = new MarkStaleOp(true);
                UIHook.run(null, op.getName(), op, 20);
            });
        }
    }

    /**
     * Constructed here only with true; results are marked fresh elsewhere.
     */
    private static class MarkStaleOp extends AMerlinOp {
        private final boolean stale;

        public MarkStaleOp(boolean stale) {
            this.stale = stale;
        }

        public String getName() {
            return this.getClass() + "::" + (stale ? "stale" : "fresh");
        }

        @Override
        public void run(EvdatorApp evdatorApp, EvdatorData evdatorData) {
            try (EvdatorData.WriteLock lock = evdatorData.lockWrite()) {
                final DataNode.ResultsRoot root = evdatorData.getComponentData(ResultsDataComp.GUID);
                Collection<DataNode.VisLeaf> visLeaves = root.flatten(DataNode.VisLeaf.class);
                for (DataNode.VisLeaf visLeaf : visLeaves) {
                    visLeaf.setStale(stale);
                }
                for (DataNode.ZoneVisLeaf zoneVisLeaf : root.flatten(DataNode.ZoneVisLeaf.class)) {
                    zoneVisLeaf.setStale(stale);
                }
            }
        }
    }

}
