package evdator.util;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

/**
 * An observable set of typed properties, the model of builders, manipulators and their panels.
 * Changes are fired as keys: observers get the set of keys changed since the last notification,
 * and {@link #aPropChanged(Object...)} tells, while they run, whether a key is among them. Between
 * {@link #pause()} and {@link #resume()} the keys are gathered into one notification.
 */
public class MerlinProps extends Observable implements IPropertySet
{
    private final PropertySet d_props = new PropertySet();
    /**
     * Insertion ordered; a key fired twice before notification is sent once.
     */
    private final Set<Object> d_pending = new LinkedHashSet<>();
    /**
     * Empty outside a notification, so aPropChanged is false there.
     */
    private Set<Object> d_firing = Collections.emptySet();
    private int d_pauseCount = 0;
    private boolean d_locked = false;

    public MerlinProps()
    {
    }

    @Override
    public <T> T get(IPropertySet.Prop<T> prop)
    {
        return d_props.get(prop);
    }

    @Override
    public <T> void set(IPropertySet.Prop<T> prop, T val)
    {
        // A set made while the guard is held is dropped, value included. This covers an observer
        // setting a property during another set.
        if (!lock())
            return;
        try
        {
            d_props.set(prop, val);
            firePropChanged(prop);
        }
        finally
        {
            release();
        }
    }

    @Override
    public <T> void remove(IPropertySet.Prop<T> prop)
    {
        // Unlike set, remove does not take the guard.
        d_props.remove(prop);
        firePropChanged(prop);
    }

    @Override
    public <T> boolean isDefined(IPropertySet.Prop<T> prop)
    {
        return d_props.isDefined(prop);
    }

    /** Records a changed key; observers are told at once unless paused. */
    public void firePropChanged(Object change)
    {
        d_pending.add(change);
        if (d_pauseCount == 0)
            notifyChanges();
    }

    /** Holds notifications back until the matching {@link #resume()}. */
    public void pause()
    {
        d_pauseCount++;
    }

    public void resume()
    {
        assert d_pauseCount > 0;
        // Only the outermost resume notifies, and only if keys are pending.
        if (--d_pauseCount == 0 && !d_pending.isEmpty())
            notifyChanges();
    }

    /** Takes the re-entrance guard; false if it is already held. */
    public boolean lock()
    {
        if (d_locked)
            return false;
        d_locked = true;
        return true;
    }

    public void release()
    {
        d_locked = false;
    }

    /** While observers are told, true if any of the given keys is among the changes. */
    public boolean aPropChanged(Object... changes)
    {
        for (Object change : changes)
        {
            if (d_firing.contains(change))
                return true;
        }
        return false;
    }

    /** Adds an observer that this object does not keep alive. */
    public void addWeakObserver(Observer o)
    {
        addObserver(new WeakObserver(this, o));
    }

    @Override
    public synchronized void deleteObserver(Observer o)
    {
        super.deleteObserver(o);
        // Wrappers equal by target, so this also removes the observer if it was added weakly.
        super.deleteObserver(new WeakObserver(this, o));
    }

    private void notifyChanges()
    {
        // Copied, then cleared, so keys fired by observers during this notification form a new
        // batch.
        Set<Object> changes = new LinkedHashSet<>(d_pending);
        d_pending.clear();
        // The outer set is restored afterwards, so a nested notification does not clear the keys
        // of the one around it.
        Set<Object> outer = d_firing;
        d_firing = changes;
        try
        {
            // Without setChanged, notifyObservers tells nobody.
            setChanged();
            notifyObservers(changes);
        }
        finally
        {
            d_firing = outer;
        }
    }

    /** Forwards to an observer held weakly, and drops itself once that observer is gone. */
    private static class WeakObserver implements Observer
    {
        private final WeakReference<Observable> d_src;
        private final WeakReference<Observer> d_target;

        WeakObserver(Observable src, Observer target)
        {
            d_src = new WeakReference<>(src);
            d_target = new WeakReference<>(target);
        }

        @Override
        public void update(Observable o, Object arg)
        {
            Observer target = d_target.get();
            if (target != null)
                target.update(o, arg);
            else if (d_src.get() != null)
                d_src.get().deleteObserver(this);
        }

        @Override
        public boolean equals(Object obj)
        {
            // Compares targets by identity. Once targets are collected, such wrappers all equal
            // each other.
            return obj instanceof WeakObserver other && other.d_target.get() == d_target.get();
        }

        @Override
        public int hashCode()
        {
            return System.identityHashCode(d_target.get());
        }
    }

    /**
     * Holds a props object weakly for an observer of it: setting a new one moves the observer from
     * the old props to the new.
     */
    public static class WeakRef<T extends MerlinProps>
    {
        private final Observer d_owner;
        private WeakReference<T> d_ref = null;

        public WeakRef(Observer owner)
        {
            d_owner = owner;
        }

        public boolean isNull()
        {
            return val() == null;
        }

        public T val()
        {
            return d_ref == null ? null : d_ref.get();
        }

        /** Returns false if the props were already held. */
        public boolean set(T props)
        {
            T old = val();
            // The same props, or null twice, change nothing.
            if (old == props)
                return false;
            if (old != null)
                old.deleteObserver(d_owner);
            d_ref = props == null ? null : new WeakReference<>(props);
            if (props != null)
                props.addObserver(d_owner);
            return true;
        }
    }
}
