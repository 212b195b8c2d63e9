package thunderheadeng.util;

import java.util.HashMap;

/**
 * Interns equal values: gives back the first instance equal to the given one.
 */
public class HashPool<T>
{
    private final HashMap<T, T> d_pool = new HashMap<>();

    public T getExisting(T obj)
    {
        T existing = d_pool.putIfAbsent(obj, obj);
        return existing != null ? existing : obj;
    }
}
