package thunderheadeng.util.stat;

import java.util.Map;
import java.util.stream.Stream;

/**
 * A discrete distribution: values with weights.
 */
public interface IUrn<T> extends IDistributedVal<T>
{
    /** The values with their weights. */
    Map<T, Double> getWeights();

    /** The values that can be drawn. */
    default Stream<T> stream()
    {
        return getWeights().entrySet().stream().filter(e -> e.getValue() > 0).map(Map.Entry::getKey);
    }
}
