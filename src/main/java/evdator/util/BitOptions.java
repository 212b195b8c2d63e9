package evdator.util;

/**
 * A set of option bits held in an int.
 */
public class BitOptions
{
    private final int d_bits;

    public BitOptions(int bits)
    {
        d_bits = bits;
    }

    /** True if any of the given bits is set. */
    public boolean get(int bits)
    {
        // Any, not all: get(0b101) is true when only bit 0 is set.
        return (d_bits & bits) != 0;
    }
}
