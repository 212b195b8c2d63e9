package thunderheadeng.util;

/**
 * Set helpers.
 */
public final class Sets
{
    private Sets() {}

    /** An identity set of the array's elements. */
    @SafeVarargs
    public static <T> IdentityHashSet<T> fromArrayIHS(T... objs)
    {
        IdentityHashSet<T> set = new IdentityHashSet<>();
        for (T o : objs)
            set.add(o);
        return set;
    }
}
