package thunderheadeng.util;

/**
 * A model object that can be compared by content with another copy of itself.
 */
public interface ISurrogate
{
    boolean surrogateEquals(Object other);
}
