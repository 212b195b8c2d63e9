package thunderheadeng.util.stat;

import java.util.Map;

/**
 * Urn factory.
 */
public final class UrnUtil
{
    private UrnUtil() {}

    /** An urn that draws the values (with replacement) in proportion to their weights. */
    public static <T> IUrn<T> newUrn(Map<T, Double> weights)
    {
        return new InfiniteUrn<>(weights);
    }
}
