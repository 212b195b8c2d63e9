package thunderheadeng.util;

/**
 * Told when an {@link IObservable} changes.
 */
public interface IObserver
{
    void update(IObservable source, Object arg);
}
