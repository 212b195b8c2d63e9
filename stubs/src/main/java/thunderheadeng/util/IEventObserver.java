package thunderheadeng.util;

/**
 * Receives a batch of model changes.
 */
@FunctionalInterface
public interface IEventObserver
{
    void update(Events events);
}
