package thunderheadeng.util;

/**
 * Receives responses (e.g. error messages) from an operation.
 */
@FunctionalInterface
public interface IResponder<T>
{
    void respond(T response);
}
