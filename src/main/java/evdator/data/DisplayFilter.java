package evdator.data;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Global visibility filter of a model: objects of a filtered type are hidden whatever their own
 * visibility. A change fires an event on this filter whose changes are the types affected.
 */
public class DisplayFilter
{
    private final EvdatorData d_data;
    /**
     * Insertion order is kept, so reset reports the types in the order they were filtered.
     */
    private final Set<Class<?>> d_filtered = new LinkedHashSet<>();

    public DisplayFilter(EvdatorData data)
    {
        d_data = data;
    }

    /** Returns true if the object is hidden by the filter. */
    public boolean filter(Object obj)
    {
        for (Class<?> type : d_filtered)
        {
            // Subclasses count too: an object is hidden if it is an instance of any filtered type.
            if (type.isInstance(obj))
                return true;
        }
        return false;
    }

    /** Hides (filtered true) or shows again all objects of the type. */
    public void setFiltered(Class<?> type, boolean filtered)
    {
        // Set add and remove tell whether the set changed, so a repeated call fires no event.
        boolean changed = filtered ? d_filtered.add(type) : d_filtered.remove(type);
        if (changed)
            d_data.getEvents().changed(this, type);
    }

    /** Shows all types again. */
    public void reset()
    {
        if (d_filtered.isEmpty())
            return;
        // The types are copied before clearing so the event can name them all.
        Object[] types = d_filtered.toArray();
        d_filtered.clear();
        d_data.getEvents().changed(this, types);
    }
}
