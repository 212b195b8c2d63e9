package org.jscience.physics.units;

/**
 * Converts values from one unit to another (a linear map, with an offset for temperatures).
 */
public class Converter
{
    private final double d_scale;
    private final double d_offset;

    Converter(double scale, double offset)
    {
        d_scale = scale;
        d_offset = offset;
    }

    public double convert(double x)
    {
        return x * d_scale + d_offset;
    }
}
