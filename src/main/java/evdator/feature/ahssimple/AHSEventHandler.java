package evdator.feature.ahssimple;

import thunderheadeng.util.IEventObserver;

import evdator.actions.SelectionObserver;

/**
 * Event handlers of the air handling system feature.
 */
public class AHSEventHandler
{
    private AHSEventHandler()
    {
    }

    /** Keeps the edit action enabled only for a selection it can edit. */
    public static IEventObserver onSelectionChanged()
    {
        return events -> {
            // Other events leave the enabled state alone.
            if (SelectionObserver.isSelectionEvent(events))
                EditSimpleAHSOp.updateEnabled();
        };
    }
}
