package thunderheadeng.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * A stack (e.g. of undo steps) bounded by the number of its major entries and by its total size;
 * the oldest entries are dropped first.
 */
public class MajorMinorBoundedStack<T>
{
    private final List<T> d_items = new ArrayList<>();
    private final Predicate<? super T> d_isMajor;
    private int d_majorLimit;
    private int d_totalLimit;

    public MajorMinorBoundedStack(int majorLimit, int totalLimit, Predicate<? super T> isMajor)
    {
        d_majorLimit = majorLimit;
        d_totalLimit = totalLimit;
        d_isMajor = isMajor;
    }

    public synchronized void setLimit(int majorLimit, int totalLimit)
    {
        d_majorLimit = majorLimit;
        d_totalLimit = totalLimit;
        trim();
    }

    public synchronized void push(T item)
    {
        d_items.add(item);
        trim();
    }

    /** The top entry, removed; null when empty. */
    public synchronized T pop()
    {
        return d_items.isEmpty() ? null : d_items.remove(d_items.size() - 1);
    }

    /** The top entry; null when empty. */
    public synchronized T peek()
    {
        return d_items.isEmpty() ? null : d_items.get(d_items.size() - 1);
    }

    public synchronized int size()
    {
        return d_items.size();
    }

    public synchronized void clear()
    {
        d_items.clear();
    }

    /** The entries, oldest first (the last one is the top). */
    public synchronized List<T> toList()
    {
        return new ArrayList<>(d_items);
    }

    private void trim()
    {
        while (d_items.size() > Math.max(0, d_totalLimit))
            d_items.remove(0);
        while (d_items.stream().filter(d_isMajor).count() > Math.max(0, d_majorLimit))
            d_items.remove(0);
    }
}
