package evdator.data;

import java.io.Serializable;

/**
 * A single opacity value. Equal values are equal, so the values of several objects can be joined.
 */
public class Opacity implements IOpacity, Serializable
{
    private static final long serialVersionUID = 1L;

    private final float d_value;

    public Opacity(float value)
    {
        // The value is kept as given, without clamping to 0..1.
        d_value = value;
    }

    @Override
    public float getValue()
    {
        return d_value;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Float.compare makes NaN equal to NaN and tells 0.0 from -0.0, matching Float.hashCode.
        return obj instanceof Opacity && Float.compare(((Opacity) obj).d_value, d_value) == 0;
    }

    @Override
    public int hashCode()
    {
        return Float.hashCode(d_value);
    }

    @Override
    public String toString()
    {
        // Shown as a rounded percentage, e.g. 0.456 becomes "46%".
        return Math.round(d_value * 100) + "%";
    }
}
