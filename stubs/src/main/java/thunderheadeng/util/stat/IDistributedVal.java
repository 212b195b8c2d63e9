package thunderheadeng.util.stat;

import java.io.Serializable;

/**
 * A value drawn from a distribution.
 */
public interface IDistributedVal<T> extends Serializable
{
}
