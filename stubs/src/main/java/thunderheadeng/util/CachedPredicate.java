package thunderheadeng.util;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * A predicate that remembers its results.
 */
public class CachedPredicate<T> implements Predicate<T>
{
    private final Predicate<? super T> d_p;
    private final Map<T, Boolean> d_cache = new HashMap<>();

    public CachedPredicate(Predicate<? super T> p)
    {
        d_p = p;
    }

    @Override
    public boolean test(T t)
    {
        Boolean r = d_cache.get(t);
        if (r == null)
        {
            r = d_p.test(t);
            d_cache.put(t, r);
        }
        return r;
    }
}
