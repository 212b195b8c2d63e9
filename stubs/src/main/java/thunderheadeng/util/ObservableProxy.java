package thunderheadeng.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Observer support for a class that can not extend an observable base: it keeps the observers
 * and tells them of changes of its owner (passed as the argument).
 */
public class ObservableProxy implements IObservable
{
    private final Object d_owner;
    private final List<Object> d_observers = new ArrayList<>();

    public ObservableProxy(Object owner)
    {
        d_owner = owner;
    }

    @Override
    public synchronized void addObserver(IObserver observer, boolean weakRef)
    {
        d_observers.add(weakRef ? new WeakReference<>(observer) : observer);
    }

    @Override
    public synchronized void deleteObserver(IObserver observer)
    {
        d_observers.removeIf(o -> o == observer || (o instanceof WeakReference<?> w && (w.get() == observer || w.get() == null)));
    }

    /** Marks the owner changed; with notify, tells the observers now. */
    public void setChanged(boolean notify)
    {
        if (!notify)
            return;
        List<IObserver> observers = new ArrayList<>();
        synchronized (this)
        {
            d_observers.removeIf(o -> o instanceof WeakReference<?> w && w.get() == null);
            for (Object o : d_observers)
                observers.add((IObserver) (o instanceof WeakReference<?> w ? w.get() : o));
        }
        for (IObserver obs : observers)
            if (obs != null)
                obs.update(this, d_owner);
    }
}
