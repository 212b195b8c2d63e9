package thunderheadeng.util.stat;

import java.util.Random;
import java.util.function.DoubleSupplier;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/**
 * Number handling shared by the curves: values are numbers or UnitDoubles (in the unit of the
 * curve's first value).
 */
final class Samples
{
    private Samples() {}

    static Unit unitOf(Object ref)
    {
        return ref instanceof UnitDouble ud ? ud.getUnit() : null;
    }

    static double num(Object v, Unit unit)
    {
        if (v instanceof UnitDouble ud)
            return unit == null ? ud.getRawValue() : ud.getValue(unit);
        return ((Number) v).doubleValue();
    }

    static <T> T wrap(double v, Object ref)
    {
        if (ref instanceof UnitDouble ud)
            return (T) new UnitDouble(v, ud.getUnit());
        if (ref instanceof Float)
            return (T) Float.valueOf((float) v);
        if (ref instanceof Integer)
            return (T) Integer.valueOf((int) Math.round(v));
        return (T) Double.valueOf(v);
    }

    /** A draw of the generator that lies in [min, max]; after many misses, the nearest bound. */
    static double truncated(DoubleSupplier gen, double min, double max, Random random)
    {
        double v = gen.getAsDouble();
        for (int i = 0; i < 1000 && (v < min || v > max); i++)
            v = gen.getAsDouble();
        return Math.max(min, Math.min(max, v));
    }
}
