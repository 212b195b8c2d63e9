/*
 * Keeps member objects in a LinkedIdentityHashSet, so duplicates are found by identity and queries
 * see members in insertion order. Class-filtered queries scan the members, testing each against a
 * class list with isInstance, a Predicate, or an IFilter; filter results are new identity sets.
 * isExclusive is false on an empty set, and difference returns the symmetric difference.
 */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.function.Predicate;

/**
 * A set of objects that answers class-filtered queries (counts, members of given classes).
 */
public class SetMetrics implements Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    /** Selects members. */
    public interface IFilter<T> extends Serializable
    {
        boolean accept(Object obj);
    }

    /** Selects the members that are instances of a class. */
    public static class DefFilter<T> implements IFilter<T>
    {
        private static final long serialVersionUID = 1L;

        private final Class<?> d_type;

        public DefFilter(Class<?> type)
        {
            d_type = type;
        }

        @Override
        public boolean accept(Object obj)
        {
            return d_type.isInstance(obj);
        }
    }

    private LinkedIdentityHashSet<Object> d_objs = new LinkedIdentityHashSet<>();

    public SetMetrics()
    {
    }

    public boolean add(Object obj)
    {
        return d_objs.add(obj);
    }

    public boolean remove(Object obj)
    {
        return d_objs.remove(obj);
    }

    public boolean contains(Object obj)
    {
        return d_objs.contains(obj);
    }

    public boolean isEmpty()
    {
        return d_objs.isEmpty();
    }

    public <T> boolean isEmpty(IFilter<T> filter)
    {
        for (Object o : d_objs)
            if (filter.accept(o))
                return false;
        return true;
    }

    public <T> boolean containsAny(Class<T> type, Predicate<? super T> filter)
    {
        for (Object o : d_objs)
            if (type.isInstance(o) && filter.test((T) o))
                return true;
        return false;
    }

    /** The number of members that are instances of any of the classes. */
    public int getNum(Class<?>... types)
    {
        int n = 0;
        for (Object o : d_objs)
            if (isInstance(o, types))
                n++;
        return n;
    }

    /** True when there are members and all are instances of the classes. */
    public boolean isExclusive(Class<?>... types)
    {
        if (d_objs.isEmpty())
            return false;
        for (Object o : d_objs)
            if (!isInstance(o, types))
                return false;
        return true;
    }

    public <T> Set<T> filter(Class<T> type)
    {
        return filter(new DefFilter<T>(type));
    }

    @SafeVarargs
    public final <T> Set<T> filter(Class<? extends T>... types)
    {
        LinkedIdentityHashSet<T> r = new LinkedIdentityHashSet<>();
        for (Object o : d_objs)
            if (isInstance(o, types))
                r.add((T) o);
        return r;
    }

    public <T> Set<T> filter(IFilter<T> filter)
    {
        LinkedIdentityHashSet<T> r = new LinkedIdentityHashSet<>();
        for (Object o : d_objs)
            if (filter.accept(o))
                r.add((T) o);
        return r;
    }

    /** All members. */
    public Collection<Object> flatten()
    {
        return Collections.unmodifiableSet(d_objs);
    }

    /** The objects that are members of exactly one of the two sets. */
    public Set<Object> difference(SetMetrics other)
    {
        LinkedIdentityHashSet<Object> r = new LinkedIdentityHashSet<>();
        for (Object o : d_objs)
            if (!other.d_objs.contains(o))
                r.add(o);
        for (Object o : other.d_objs)
            if (!d_objs.contains(o))
                r.add(o);
        return r;
    }

    @Override
    public SetMetrics clone()
    {
        SetMetrics c = new SetMetrics();
        c.d_objs.addAll(d_objs);
        return c;
    }

    @Override
    public String toString()
    {
        return d_objs.toString();
    }

    private static boolean isInstance(Object o, Class<?>[] types)
    {
        for (Class<?> c : types)
            if (c.isInstance(o))
                return true;
        return false;
    }
}
