package evdator.events;

import java.util.function.Predicate;

/**
 * Filters over event change keys.
 */
public final class EventUtil
{
    private EventUtil()
    {
    }

    /** Accepts the change keys that modify the model. */
    public static Predicate<Object> acceptOnlyModifying()
    {
        return change -> !(change instanceof NonModifyingEvent);
    }
}
