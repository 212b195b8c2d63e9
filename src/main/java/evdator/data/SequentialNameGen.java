package evdator.data;

/**
 * Names made of a prefix and a running number padded to a number of digits, e.g. "Zone 01".
 */
public class SequentialNameGen implements INameGenerator
{
    private static final long serialVersionUID = 1L;

    private final String d_prefix;
    private final int d_digits;
    private int d_count = 0;

    public SequentialNameGen(String prefix, int digits)
    {
        d_prefix = prefix;
        d_digits = digits;
    }

    @Override
    public String generateName()
    {
        // The count rises before formatting, so the first name, also after a reset, ends in 1.
        d_count++;
        // Digits below 1 are raised to 1; prefix "Zone" with 2 digits gives "Zone 03" as the third
        // name. Longer numbers are not cut.
        return String.format("%s %0" + Math.max(1, d_digits) + "d", d_prefix, d_count);
    }

    @Override
    public void reset()
    {
        d_count = 0;
    }
}
