package evdator.feature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A feature: the bundle of components (data models, writers, menu items, hotkeys, observers...)
 * that each {@code *Feature.create()} builds. The application gathers the components of all
 * features by type.
 */
public class Feature
{
    private final List<Object> d_components = new ArrayList<>();

    public Feature(Object... components)
    {
        addComponents(components);
    }

    public void addComponents(Object... components)
    {
        // Order is kept and duplicates are not removed.
        Collections.addAll(d_components, components);
    }

    /** The components that are of the given type, in the order they were added. */
    public <T> Collection<T> getComponents(Class<T> type)
    {
        List<T> rv = new ArrayList<>();
        for (Object comp : d_components)
        {
            // isInstance matches subtypes, so one component shows under every type it has; null
            // components never match.
            if (type.isInstance(comp))
                rv.add(type.cast(comp));
        }
        // A new list each call; changing it leaves the feature as it is.
        return rv;
    }
}
