package thunderheadeng.util.stat;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/**
 * A finite urn: values with counts, drawn without replacement.
 */
public class Urn<T> implements IUrn<T>
{
    private static final long serialVersionUID = 1L;

    private final LinkedHashMap<T, Double> d_counts = new LinkedHashMap<>();

    public Urn()
    {
    }

    @Override
    public Map<T, Double> getWeights()
    {
        return new LinkedHashMap<>(d_counts);
    }

    /** Draws a value (removing one of it from the urn); null when the urn is empty. */
    @Override
    public synchronized T sample(Random random)
    {
        T v = InfiniteUrn.draw(d_counts, random);
        if (v != null)
        {
            double left = d_counts.get(v) - 1;
            if (left > 0)
                d_counts.put(v, left);
            else
                d_counts.remove(v);
        }
        return v;
    }
}
