package thunderheadeng.util;

import java.util.Set;

/**
 * The members of a collection that passed a filter.
 */
public interface IFilteredCollection<T> extends Set<T>
{
    /** True when every member of the source collection passed the filter. */
    boolean isExclusive();
}
