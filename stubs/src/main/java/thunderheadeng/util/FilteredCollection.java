package thunderheadeng.util;

import java.util.Collection;
import java.util.function.Predicate;

/**
 * The members of a source collection that passed a filter, collected when it is made.
 */
class FilteredCollection<T> extends LinkedIdentityHashSet<T> implements IFilteredCollection<T>
{
    private static final long serialVersionUID = 1L;

    private boolean d_exclusive = true;

    FilteredCollection(Collection<?> src, Class<T> type, Predicate<? super T> filter)
    {
        for (Object o : src)
        {
            if ((type == null || type.isInstance(o)) && (filter == null || filter.test((T) o)))
                add((T) o);
            else
                d_exclusive = false;
        }
    }

    @Override
    public boolean isExclusive()
    {
        return d_exclusive;
    }
}
