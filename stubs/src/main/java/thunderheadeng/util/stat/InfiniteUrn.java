package thunderheadeng.util.stat;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Values with weights.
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
}
