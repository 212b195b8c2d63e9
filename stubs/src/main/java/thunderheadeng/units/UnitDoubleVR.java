package thunderheadeng.units;

import java.util.function.Predicate;

import org.jscience.physics.units.Unit;

import thunderheadeng.util.DoubleVR;

/**
 * Valid range of a value with a unit: the bounds are given in {@link #unit}.
 */
public class UnitDoubleVR extends DoubleVR implements Predicate<UnitDouble>
{
    private static final long serialVersionUID = 1L;

    public static final UnitDoubleVR UNBOUNDED = new UnitDoubleVR(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, null, false, false);

    /** unit of the bounds; null for no unit */
    public final Unit unit;

    protected UnitDoubleVR(double min, double max, Unit unit, boolean minInclusive, boolean maxInclusive)
    {
        super(min, max, minInclusive, maxInclusive);
        this.unit = unit;
    }

    public static UnitDoubleVR above(double min, Unit unit, boolean inclusive)
    {
        return new UnitDoubleVR(min, Double.POSITIVE_INFINITY, unit, inclusive, false);
    }

    public static UnitDoubleVR ge(double min, Unit unit)
    {
        return above(min, unit, true);
    }

    public static UnitDoubleVR between(double min, double max, Unit unit, boolean minInclusive, boolean maxInclusive)
    {
        return new UnitDoubleVR(min, max, unit, minInclusive, maxInclusive);
    }

    public static UnitDoubleVR between(UnitDouble min, UnitDouble max, boolean minInclusive, boolean maxInclusive)
    {
        return new UnitDoubleVR(min.getRawValue(), max.getValue(min.getUnit()), min.getUnit(), minInclusive, maxInclusive);
    }

    public static UnitDoubleVR unbounded()
    {
        return UNBOUNDED;
    }

    @Override
    public boolean test(UnitDouble value)
    {
        return isValid(value);
    }

    public boolean isValid(UnitDouble value)
    {
        return value != null && isValid(unit == null ? value.getRawValue() : value.getValue(unit));
    }
}
