package evdator.actions;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;

/**
 * Keeps ops up to date with the selection: a registered op is updated when the selection changes
 * (or the model is reset or loaded) and when objects of its type change.
 */
public final class SelectionObserver
{
    private SelectionObserver()
    {
    }

    /** Registers an op with the application's model events. */
    public static void add(IEventObserver op, Class<?> type)
    {
        EvdatorApp.getApp().getData().getEvents().addObserver(events ->
        {
            IEventRecord<?> typeEvents = events.getEvents(type);
            // A selection event updates every registered op whatever its type; other events update
            // an op only when objects of its type were changed, added or removed.
            if (isSelectionEvent(events) || typeEvents.hasChangedObjs() || typeEvents.hasAddedObjs() || typeEvents.hasRemovedObjs())
                op.update(events);
        });
    }

    /** True if the selection may have changed: it was changed, or the model was reset or loaded. */
    public static boolean isSelectionEvent(Events events)
    {
        // A null batch counts as a selection change, so an op is brought up to date.
        if (events == null)
            return true;
        IEventRecord<?> all = events.getEvents(Object.class);
        return all.containsChange(EvdatorData.SELECTION_CHANGED)
                || all.containsChange(EvdatorData.MODEL_RESET)
                || all.containsChange(EvdatorData.MODEL_LOADED);
    }
}
