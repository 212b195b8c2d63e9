package thunderheadeng.util.stat;

import java.io.Serializable;
import java.util.Random;

/**
 * A value drawn from a distribution.
 */
public interface IDistributedVal<T> extends Serializable
{
    T sample(Random random);
}
