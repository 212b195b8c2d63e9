package thunderheadeng.util;

import java.util.function.Predicate;

/**
 * Predicate constants and combinators. The constants are single instances, so a predicate can be
 * tested for being one of them.
 */
public final class Predicates
{
    private Predicates() {}

    static final Predicate<Object> ALWAYS_TRUE = o -> true;
    static final Predicate<Object> ALWAYS_FALSE = o -> false;

    public static <T> Predicate<T> alwaysTrue()
    {
        return (Predicate<T>) ALWAYS_TRUE;
    }

    public static <T> Predicate<T> alwaysFalse()
    {
        return (Predicate<T>) ALWAYS_FALSE;
    }

    /** Whether the predicate is the always-true constant. */
    public static boolean alwaysTrue(Predicate<?> p)
    {
        return p == ALWAYS_TRUE;
    }

    /** Whether the predicate is the always-false constant. */
    public static boolean alwaysFalse(Predicate<?> p)
    {
        return p == ALWAYS_FALSE;
    }

    public static <T> Predicate<T> and(Predicate<? super T> a, Predicate<? super T> b)
    {
        if (alwaysTrue(a))
            return (Predicate<T>) b;
        if (alwaysTrue(b))
            return (Predicate<T>) a;
        if (alwaysFalse(a) || alwaysFalse(b))
            return alwaysFalse();
        return o -> a.test(o) && b.test(o);
    }

    public static <T> Predicate<T> or(Predicate<? super T> a, Predicate<? super T> b)
    {
        if (alwaysFalse(a))
            return (Predicate<T>) b;
        if (alwaysFalse(b))
            return (Predicate<T>) a;
        if (alwaysTrue(a) || alwaysTrue(b))
            return alwaysTrue();
        return o -> a.test(o) || b.test(o);
    }
}
