package thunderheadeng.util;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.function.Supplier;

/**
 * A value computed on first use and held softly, so it is computed again after the garbage
 * collector dropped it. The value is not saved with its owner.
 */
public class SoftCachedValue<T> implements Serializable
{
    private static final long serialVersionUID = 1L;

    private transient SoftReference<T> d_ref;

    public SoftCachedValue()
    {
    }

    public synchronized T get(Supplier<? extends T> compute)
    {
        T val = d_ref == null ? null : d_ref.get();
        if (val == null)
        {
            val = compute.get();
            d_ref = new SoftReference<>(val);
        }
        return val;
    }

    public synchronized void clear()
    {
        d_ref = null;
    }
}
