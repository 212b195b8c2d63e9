package thunderheadeng.util.stat;

/**
 * Uniform distribution between min and max.
 */
public class UniformCurve<T> implements IDistributedVal<T>
{
    private static final long serialVersionUID = 1L;

    private final T d_min;
    private final T d_max;

    public UniformCurve(T min, T max)
    {
        d_min = min;
        d_max = max;
    }

    public T getMin()
    {
        return d_min;
    }

    public T getMax()
    {
        return d_max;
    }
}
