package thunderheadeng.util;

import java.util.HashSet;

/**
 * A surrogate whose comparison may run into cycles; the pairs already being compared are passed
 * along so the comparison ends.
 */
public interface ICyclicSurrogate
{
    boolean cyclicEquals(Object other, HashSet<UnorderedPair<Object, Object>> compared);
}
