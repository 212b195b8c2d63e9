/*
 * Stores members as IdRef wrappers in a LinkedHashSet, so membership uses identity and iteration
 * follows insertion order; the iterator unwraps each member.
 */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * A set that compares its members by identity and keeps their insertion order.
 */
public class LinkedIdentityHashSet<T> extends AbstractSet<T> implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final LinkedHashSet<LinkedIdentityHashMap.IdRef<T>> d_set = new LinkedHashSet<>();

    public LinkedIdentityHashSet()
    {
    }

    public LinkedIdentityHashSet(Collection<? extends T> objs)
    {
        addAll(objs);
    }

    @Override
    public boolean add(T obj)
    {
        return d_set.add(new LinkedIdentityHashMap.IdRef<>(obj));
    }

    @Override
    public boolean contains(Object obj)
    {
        return d_set.contains(new LinkedIdentityHashMap.IdRef<>(obj));
    }

    @Override
    public boolean remove(Object obj)
    {
        return d_set.remove(new LinkedIdentityHashMap.IdRef<>(obj));
    }

    @Override
    public void clear()
    {
        d_set.clear();
    }

    @Override
    public int size()
    {
        return d_set.size();
    }

    @Override
    public Iterator<T> iterator()
    {
        Iterator<LinkedIdentityHashMap.IdRef<T>> it = d_set.iterator();
        return new Iterator<>()
        {
            @Override
            public boolean hasNext()
            {
                return it.hasNext();
            }

            @Override
            public T next()
            {
                return it.next().obj;
            }

            @Override
            public void remove()
            {
                it.remove();
            }
        };
    }
}
