package thunderheadeng.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects change notices (objects added, removed, changed with keys) into a batch, split in
 * channels by the class of the object, and hands the batch to the observers. Notices given while
 * updates are paused are delivered together when the outermost pause ends; notices given while a
 * batch is being delivered form the next batch.
 */
public class Events
{
    private final List<IEventObserver> d_observers = new ArrayList<>();
    private final Map<IEventObserver, DomainFilter> d_domainObservers = new LinkedHashMap<>();

    private Map<Class<?>, EventChannel<?>> d_current = new LinkedHashMap<>();
    private Map<Class<?>, EventChannel<?>> d_delivering = null;
    private final Map<Class<?>, EventChannel<?>> d_merged = new HashMap<>();
    private int d_pause = 0;

    private record DomainFilter(Class<?> type, boolean onAdd, boolean onRemove, Object[] keys)
    {
    }

    public Events()
    {
    }

    // ---- observers ----------------------------------------------------------------------------

    public synchronized void addObserver(IEventObserver obs)
    {
        if (!d_observers.contains(obs))
            d_observers.add(obs);
    }

    public synchronized void removeObserver(IEventObserver obs)
    {
        d_observers.remove(obs);
        d_domainObservers.remove(obs);
    }

    /**
     * Adds an observer told only of batches that touch objects of the given type: added ones (if
     * onAdd), removed ones (if onRemove) or ones changed with one of the keys (any key if none).
     */
    public synchronized void addObserverInDomain(IEventObserver obs, Class<?> type, boolean onAdd, boolean onRemove, Object... keys)
    {
        d_domainObservers.put(obs, new DomainFilter(type, onAdd, onRemove, keys));
    }

    public synchronized void removeObserverInDomain(IEventObserver obs)
    {
        d_domainObservers.remove(obs);
    }

    // ---- recording ----------------------------------------------------------------------------

    public void changed(Object obj, Object... keys)
    {
        synchronized (this)
        {
            channel(obj).changed(obj, keys);
        }
        flushIfRunning();
    }

    public void added(Object obj)
    {
        synchronized (this)
        {
            EventChannel<Object> ch = channel(obj);
            if (!ch.d_removed.remove(obj))
                ch.d_added.add(obj);
        }
        flushIfRunning();
    }

    public void removed(Object obj)
    {
        synchronized (this)
        {
            EventChannel<Object> ch = channel(obj);
            if (!ch.d_added.remove(obj))
                ch.d_removed.add(obj);
            ch.d_changed.remove(obj);
        }
        flushIfRunning();
    }

    private EventChannel<Object> channel(Object obj)
    {
        return (EventChannel<Object>) d_current.computeIfAbsent(obj.getClass(), EventChannel::new);
    }

    public synchronized void pause()
    {
        d_pause++;
    }

    /** Ends one pause; the outermost one delivers what was collected. True if a batch was delivered. */
    public boolean resume()
    {
        synchronized (this)
        {
            if (d_pause > 0)
                d_pause--;
        }
        return flushIfRunning();
    }

    private boolean flushIfRunning()
    {
        boolean fired = false;
        while (true)
        {
            synchronized (this)
            {
                if (d_pause > 0 || d_delivering != null || d_current.values().stream().allMatch(EventChannel::isEmpty))
                    return fired;
                d_delivering = d_current;
                d_current = new LinkedHashMap<>();
                d_merged.clear();
            }
            try
            {
                fireNotification();
                fired = true;
            }
            finally
            {
                synchronized (this)
                {
                    d_delivering = null;
                    d_merged.clear();
                }
            }
        }
    }

    /** Delivers the batch to the observers. */
    protected void fireNotification()
    {
        List<IEventObserver> observers;
        List<Map.Entry<IEventObserver, DomainFilter>> domainObservers;
        synchronized (this)
        {
            observers = new ArrayList<>(d_observers);
            domainObservers = new ArrayList<>(d_domainObservers.entrySet());
        }
        for (IEventObserver obs : observers)
        {
            boolean registered;
            synchronized (this)
            {
                registered = d_observers.contains(obs);
            }
            if (registered)
                obs.update(this);
        }
        for (Map.Entry<IEventObserver, DomainFilter> e : domainObservers)
        {
            DomainFilter f = e.getValue();
            IEventRecord<?> rec = getEvents(f.type());
            boolean concerned = (f.onAdd() && rec.hasAddedObjs()) || (f.onRemove() && rec.hasRemovedObjs())
                    || rec.hasChangedObjs(f.keys());
            boolean registered;
            synchronized (this)
            {
                registered = d_domainObservers.get(e.getKey()) == f;
            }
            if (concerned && registered)
                e.getKey().update(this);
        }
    }

    // ---- queries (on the batch being delivered) -------------------------------------------------

    private Map<Class<?>, EventChannel<?>> batch()
    {
        return d_delivering != null ? d_delivering : d_current;
    }

    public synchronized Collection<EventChannel<?>> getChannels()
    {
        List<EventChannel<?>> result = new ArrayList<>();
        for (EventChannel<?> ch : batch().values())
            if (!ch.isEmpty())
                result.add(ch);
        return result;
    }

    /** The channels of the given class and its subclasses that hold changes. */
    public synchronized <T> Collection<EventChannel<? extends T>> getAffectedChannels(Class<T> type)
    {
        List<EventChannel<? extends T>> result = new ArrayList<>();
        for (Map.Entry<Class<?>, EventChannel<?>> e : batch().entrySet())
            if (type.isAssignableFrom(e.getKey()) && !e.getValue().isEmpty())
                result.add((EventChannel<? extends T>) e.getValue());
        return result;
    }

    public boolean isAffected(Class<?> type)
    {
        return !getAffectedChannels(type).isEmpty();
    }

    /** The changes of the objects of the given type, leaving out objects of the excluded types. */
    public synchronized <T> IEventRecord<T> getEvents(Class<T> type, Class<?>... exclude)
    {
        boolean cache = exclude.length == 0;
        if (cache && d_merged.containsKey(type))
            return (IEventRecord<T>) d_merged.get(type);
        EventChannel<T> result = new EventChannel<>(type);
        outer:
        for (Map.Entry<Class<?>, EventChannel<?>> e : batch().entrySet())
        {
            if (!type.isAssignableFrom(e.getKey()))
                continue;
            for (Class<?> ex : exclude)
                if (ex.isAssignableFrom(e.getKey()))
                    continue outer;
            EventChannel<T> ch = (EventChannel<T>) e.getValue();
            result.d_added.addAll(ch.d_added);
            result.d_removed.addAll(ch.d_removed);
            result.d_changed.putAll(ch.d_changed);
        }
        if (cache && d_delivering != null)
            d_merged.put(type, result);
        return result;
    }

    public boolean isChanged(Object obj, Object key)
    {
        if (obj == null)
            return false;
        EventChannel<?> ch;
        synchronized (this)
        {
            ch = batch().get(obj.getClass());
        }
        return ch != null && ch.isChanged(obj, key);
    }
}
