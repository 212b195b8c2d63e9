package thunderheadeng.util.stat;

/**
 * A single value.
 */
public class ConstantCurve<T> implements IDistributedVal<T>
{
    private static final long serialVersionUID = 1L;

    private final T d_val;

    public ConstantCurve(T val)
    {
        d_val = val;
    }

    public T getMax()
    {
        return d_val;
    }
}
