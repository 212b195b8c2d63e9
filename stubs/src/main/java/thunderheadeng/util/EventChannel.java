package thunderheadeng.util;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The changes recorded in one batch for the objects of one class.
 */
public class EventChannel<T> implements IEventRecord<T>
{
    /** The key recorded for a change given without keys. */
    public static final Object EVT_GENERAL = "EVT_GENERAL";

    private final Class<?> d_type;
    final Set<T> d_added = new LinkedIdentityHashSet<>();
    final Set<T> d_removed = new LinkedIdentityHashSet<>();
    final Map<T, Set<Object>> d_changed = new LinkedIdentityHashMap<>();

    public EventChannel(Class<?> type)
    {
        d_type = type;
    }

    public boolean isEmpty()
    {
        return d_added.isEmpty() && d_removed.isEmpty() && d_changed.isEmpty();
    }

    void changed(T obj, Object... keys)
    {
        Set<Object> set = d_changed.computeIfAbsent(obj, o -> new LinkedHashSet<>());
        if (keys == null || keys.length == 0)
            set.add(EVT_GENERAL);
        else
            Collections.addAll(set, keys);
    }

    @Override
    public Set<T> getAddedObjs()
    {
        return Collections.unmodifiableSet(d_added);
    }

    @Override
    public Set<T> getRemovedObjs()
    {
        return Collections.unmodifiableSet(d_removed);
    }

    @Override
    public Set<T> getChangedObjs(Object... keys)
    {
        return changedObjs(d_changed, keys);
    }

    @Override
    public Set<Object> getChanges()
    {
        Set<Object> all = new LinkedHashSet<>();
        d_changed.values().forEach(all::addAll);
        return all;
    }

    @Override
    public Set<T> filterChanges(Predicate<Object> filter)
    {
        Set<T> result = new LinkedIdentityHashSet<>();
        d_changed.forEach((obj, keys) -> {
            if (keys.stream().anyMatch(filter))
                result.add(obj);
        });
        return result;
    }

    @Override
    public IEventRecord<T> filter(Predicate<? super T> filter)
    {
        EventChannel<T> r = new EventChannel<>(d_type);
        d_added.stream().filter(filter).forEach(r.d_added::add);
        d_removed.stream().filter(filter).forEach(r.d_removed::add);
        d_changed.forEach((o, k) -> {
            if (filter.test(o))
                r.d_changed.put(o, k);
        });
        return r;
    }

    @Override
    public boolean isChanged(Object obj, Object key)
    {
        Set<Object> keys = d_changed.get(obj);
        return keys != null && keys.stream().anyMatch(c -> IEventRecord.matches(key, c));
    }

    static <T> Set<T> changedObjs(Map<T, Set<Object>> changed, Object... keys)
    {
        Set<T> result = new LinkedIdentityHashSet<>();
        changed.forEach((obj, objKeys) -> {
            if (keys == null || keys.length == 0)
                result.add(obj);
            else
                for (Object k : keys)
                    if (objKeys.stream().anyMatch(c -> IEventRecord.matches(k, c)))
                    {
                        result.add(obj);
                        break;
                    }
        });
        return result;
    }
}
