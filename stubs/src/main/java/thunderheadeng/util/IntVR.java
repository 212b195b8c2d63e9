/*
 * Holds an inclusive int range; exclusive bounds shift by one, open ends use the int extremes.
 */
package thunderheadeng.util;

import java.io.Serializable;

/**
 * Valid range of an integer field.
 */
public class IntVR implements Serializable
{
    private static final long serialVersionUID = 1L;

    public final int min;
    public final int max;

    private IntVR(int min, int max)
    {
        this.min = min;
        this.max = max;
    }

    public static IntVR ge(int min)
    {
        return new IntVR(min, Integer.MAX_VALUE);
    }

    public static IntVR between(int min, int max, boolean minInclusive, boolean maxInclusive)
    {
        return new IntVR(minInclusive ? min : min + 1, maxInclusive ? max : max - 1);
    }

    public static IntVR unbounded()
    {
        return new IntVR(Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    public boolean isValid(int v)
    {
        return v >= min && v <= max;
    }

    @Override
    public String toString()
    {
        if (min == Integer.MIN_VALUE && max == Integer.MAX_VALUE)
            return "";
        if (max == Integer.MAX_VALUE)
            return "≥ " + min;
        return "[" + min + ", " + max + "]";
    }
}
