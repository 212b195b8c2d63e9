package thunderheadeng.util.stat;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A finite urn: values with counts.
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
}
