package thunderheadeng.util;

import java.util.Set;
import java.util.function.Predicate;

/**
 * Read-only view of the changes recorded for some objects in one batch: objects added, removed,
 * and changed (each change with its keys, e.g. the property that changed).
 */
public interface IEventRecord<T>
{
    Set<T> getAddedObjs();

    Set<T> getRemovedObjs();

    /** The objects changed with any of the given keys (with no key: all changed objects). */
    Set<T> getChangedObjs(Object... keys);

    /** All change keys. */
    Set<Object> getChanges();

    /** The changed objects that have at least one change key accepted by the filter. */
    Set<T> filterChanges(Predicate<Object> filter);

    /** The record restricted to the objects accepted by the filter. */
    IEventRecord<T> filter(Predicate<? super T> filter);

    /** Whether a change of the given object has the given key. */
    boolean isChanged(Object obj, Object key);

    default boolean hasAddedObjs()
    {
        return !getAddedObjs().isEmpty();
    }

    default boolean hasRemovedObjs()
    {
        return !getRemovedObjs().isEmpty();
    }

    default boolean hasChangedObjs(Object... keys)
    {
        return !getChangedObjs(keys).isEmpty();
    }

    /**
     * Whether a change key equals the given key; a class given as key matches keys that are
     * instances of it.
     */
    default boolean containsChange(Object key)
    {
        for (Object c : getChanges())
            if (matches(key, c))
                return true;
        return false;
    }

    /** True when there are changes, no object was added or removed, and every change key passes. */
    default boolean allChangesMatch(Predicate<Object> test)
    {
        if (hasAddedObjs() || hasRemovedObjs())
            return false;
        Set<Object> changes = getChanges();
        return !changes.isEmpty() && changes.stream().allMatch(test);
    }

    default boolean anyChangesMatch(Predicate<Object> test)
    {
        return getChanges().stream().anyMatch(test);
    }

    static boolean matches(Object key, Object change)
    {
        if (key == null)
            return change == null;
        return key.equals(change) || (key instanceof Class<?> c && c.isInstance(change));
    }
}
