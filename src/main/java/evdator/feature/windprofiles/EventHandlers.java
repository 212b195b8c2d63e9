package evdator.feature.windprofiles;

import thunderheadeng.util.IEventObserver;

import evdator.actions.SelectionObserver;

/**
 * Event handlers of the wind profile feature.
 */
public class EventHandlers
{
    /**
     * Holds a static factory only; never instantiated.
     */
    private EventHandlers()
    {
    }

    /** Keeps the edit action enabled only for a selection it can edit. */
    public static IEventObserver onSelectionChanged()
    {
        return events -> {
            // Other events leave the enabled state as it is.
            if (SelectionObserver.isSelectionEvent(events))
                EditWindProfileOp.updateEnabled();
        };
    }
}
