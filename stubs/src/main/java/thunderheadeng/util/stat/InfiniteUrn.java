package thunderheadeng.util.stat;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/**
 * Values with weights, drawn with replacement.
 */
public class InfiniteUrn<T> implements IUrn<T>
{
    private static final long serialVersionUID = 1L;

    private final LinkedHashMap<T, Double> d_weights;

    public InfiniteUrn(Map<T, Double> weights)
    {
        d_weights = new LinkedHashMap<>(weights);
    }

    @Override
    public Map<T, Double> getWeights()
    {
        return new LinkedHashMap<>(d_weights);
    }

    @Override
    public T sample(Random random)
    {
        return draw(d_weights, random);
    }

    /** A key drawn with probability proportional to its weight; null if there is none. */
    static <T> T draw(Map<T, Double> weights, Random random)
    {
        double total = 0;
        for (double w : weights.values())
            total += Math.max(0, w);
        if (total <= 0)
            return null;
        double r = random.nextDouble() * total;
        T last = null;
        for (Map.Entry<T, Double> e : weights.entrySet())
        {
            if (e.getValue() <= 0)
                continue;
            last = e.getKey();
            r -= e.getValue();
            if (r < 0)
                return last;
        }
        return last;
    }
}
