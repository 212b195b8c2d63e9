package thunderheadeng.util;

import java.io.Serializable;
import java.util.function.Supplier;

/**
 * A value computed on first use and kept until cleared. The value is not saved with its owner.
 */
public class CachedValue<T> implements Serializable
{
    private static final long serialVersionUID = 1L;

    private transient T d_val;
    private transient boolean d_valid;

    public CachedValue()
    {
    }

    public synchronized T get(Supplier<? extends T> compute)
    {
        if (!d_valid)
        {
            d_val = compute.get();
            d_valid = true;
        }
        return d_val;
    }

    public synchronized void clear()
    {
        d_val = null;
        d_valid = false;
    }
}
