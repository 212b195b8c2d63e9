package thunderheadeng.util;

import java.io.Serializable;

/**
 * Valid range of a number field.
 */
public class DoubleVR implements Serializable
{
    private static final long serialVersionUID = 1L;

    public static final DoubleVR UNBOUNDED = new DoubleVR(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, false, false);

    public final double min;
    public final double max;
    public final boolean minInclusive;
    public final boolean maxInclusive;

    protected DoubleVR(double min, double max, boolean minInclusive, boolean maxInclusive)
    {
        this.min = min;
        this.max = max;
        this.minInclusive = minInclusive;
        this.maxInclusive = maxInclusive;
    }

    public static DoubleVR above(double min, boolean inclusive)
    {
        return new DoubleVR(min, Double.POSITIVE_INFINITY, inclusive, false);
    }

    public static DoubleVR ge(double min)
    {
        return above(min, true);
    }

    public static DoubleVR between(double min, double max, boolean minInclusive, boolean maxInclusive)
    {
        return new DoubleVR(min, max, minInclusive, maxInclusive);
    }

    public static DoubleVR unbounded()
    {
        return UNBOUNDED;
    }

    public boolean isValid(double v)
    {
        if (Double.isNaN(v))
            return false;
        boolean lo = minInclusive ? v >= min : v > min || min == Double.NEGATIVE_INFINITY;
        boolean hi = maxInclusive ? v <= max : v < max || max == Double.POSITIVE_INFINITY;
        return lo && hi;
    }

    /** The range as text, e.g. "> 0" or "[0, 1]". */
    @Override
    public String toString()
    {
        boolean noMin = min == Double.NEGATIVE_INFINITY;
        boolean noMax = max == Double.POSITIVE_INFINITY;
        if (noMin && noMax)
            return "";
        if (noMax)
            return (minInclusive ? "≥ " : "> ") + fmt(min);
        if (noMin)
            return (maxInclusive ? "≤ " : "< ") + fmt(max);
        return (minInclusive ? "[" : "(") + fmt(min) + ", " + fmt(max) + (maxInclusive ? "]" : ")");
    }

    private static String fmt(double v)
    {
        return v == Math.rint(v) ? Long.toString((long) v) : Double.toString(v);
    }
}
