package thunderheadeng.util;

/**
 * Something {@link IObserver}s can watch.
 */
public interface IObservable
{
    void addObserver(IObserver observer, boolean weakRef);

    void deleteObserver(IObserver observer);
}
