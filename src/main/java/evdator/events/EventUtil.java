package evdator.events;

import java.util.function.Predicate;

import thunderheadeng.util.IPropertySet;

import evdator.EvdatorApp;

/**
 * Filters over event change keys.
 */
public final class EventUtil
{
    private EventUtil()
    {
    }

    /**
     * Accepts the change keys that modify the model: neither the non-modifying events nor the
     * application's preferences, whose changes are told to the model too.
     */
    public static Predicate<Object> acceptOnlyModifying()
    {
        // Subclasses of NonModifyingEvent are excluded too.
        return change -> !(change instanceof NonModifyingEvent) && !isPreference(change);
    }

    private static boolean isPreference(Object change)
    {
        EvdatorApp app = EvdatorApp.getApp();
        // When there is no app, no change counts as a preference.
        return change instanceof IPropertySet.Prop<?> prop && app != null && app.getPrefs().isDefined(prop);
    }
}
