package thunderheadeng.util;

/**
 * A box for a value that may be null (for use where null is not allowed, e.g. in an Optional).
 */
public class Nullable<T>
{
    public final T val;

    public Nullable(T val)
    {
        this.val = val;
    }
}
