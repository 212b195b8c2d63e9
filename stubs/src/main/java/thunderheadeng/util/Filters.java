package thunderheadeng.util;

import java.util.Collection;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Predicate factories: accept or reject given objects.
 */
public final class Filters
{
    private Filters() {}

    public static <T> Predicate<T> acceptAll()
    {
        return Predicates.alwaysTrue();
    }

    public static <T> Predicate<T> acceptAll(Class<T> type)
    {
        return Predicates.alwaysTrue();
    }

    public static <T> Predicate<T> rejectAll(Class<T> type)
    {
        return Predicates.alwaysFalse();
    }

    /** Accepts the members of the collection. */
    public static <T> Predicate<T> accept(Collection<?> objs)
    {
        return objs::contains;
    }

    /** Accepts objects equal to one of the given ones. */
    @SafeVarargs
    public static <T> Predicate<T> accept(T... objs)
    {
        return o -> {
            for (Object a : objs)
                if (Objects.equals(a, o))
                    return true;
            return false;
        };
    }

    /** Rejects the members of the collection. */
    public static <T> Predicate<T> reject(Collection<?> objs)
    {
        return o -> !objs.contains(o);
    }

    /** Rejects objects equal to one of the given ones. */
    public static <T> Predicate<T> reject(Object... objs)
    {
        return o -> {
            for (Object a : objs)
                if (Objects.equals(a, o))
                    return false;
            return true;
        };
    }
}
