package thunderheadeng.util.stat;

/**
 * Log-normal distribution truncated to [min, max]: the logarithm of the value is normal with
 * mean avg (location) and standard deviation stdDev (scale).
 */
public class LogNormCurve<T> implements IDistributedVal<T>
{
    private static final long serialVersionUID = 1L;

    private final T d_min, d_max, d_avg, d_stdDev;

    public LogNormCurve(T min, T max, T avg, T stdDev)
    {
        d_min = min;
        d_max = max;
        d_avg = avg;
        d_stdDev = stdDev;
    }

    public T getMin()
    {
        return d_min;
    }

    public T getMax()
    {
        return d_max;
    }

    public T getAvg()
    {
        return d_avg;
    }

    public T getStdDev()
    {
        return d_stdDev;
    }
}
