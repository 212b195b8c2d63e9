package thunderheadeng.util.stat;

import java.util.Random;

import org.jscience.physics.units.Unit;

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

    @Override
    public T sample(Random random)
    {
        Unit u = Samples.unitOf(d_min);
        double mu = Samples.num(d_avg, u);
        double sigma = Samples.num(d_stdDev, u);
        double v = Samples.truncated(() -> Math.exp(mu + sigma * random.nextGaussian()), Samples.num(d_min, u), Samples.num(d_max, u), random);
        return Samples.wrap(v, d_min);
    }
}
