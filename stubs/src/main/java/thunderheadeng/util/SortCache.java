package thunderheadeng.util;

import java.util.Collection;
import java.util.IdentityHashMap;

/**
 * Remembers the position of each element of a collection, for sorting by original order.
 */
public class SortCache<T>
{
    private final IdentityHashMap<T, Integer> d_index = new IdentityHashMap<>();

    public SortCache(Collection<? extends T> objs)
    {
        for (T o : objs)
            d_index.putIfAbsent(o, d_index.size());
    }

    /** The position of the element in the collection, or -1. */
    public int indexOf(T obj)
    {
        Integer i = d_index.get(obj);
        return i == null ? -1 : i;
    }
}
