package thunderheadeng.util.stat;

import java.util.Random;

import org.jscience.physics.units.Unit;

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

    @Override
    public T sample(Random random)
    {
        Unit u = Samples.unitOf(d_min);
        double lo = Samples.num(d_min, u);
        double hi = Samples.num(d_max, u);
        return Samples.wrap(lo + (hi - lo) * random.nextDouble(), d_min);
    }
}
