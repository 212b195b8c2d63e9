package thunderheadeng.gui;

import java.util.function.Predicate;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.format.DoubleFormat;
import thunderheadeng.gui.format.IntFormat;
import thunderheadeng.gui.format.UnitDoubleFormat;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.IntVR;

/**
 * Factories of value fields. A plain number range of a unit field applies to the number shown, in
 * the field's unit; a unit range applies in its own unit.
 */
public final class ValueFields
{
    private ValueFields() {}

    public static ValueField<UnitDouble> udFld(DoubleVR range, Unit<?> unit)
    {
        return udFld(0.0, range, unit);
    }

    public static ValueField<UnitDouble> udFld(IUnitSrc unit, DoubleVR range)
    {
        return udFld(new UnitDouble(0.0, unit.getUnit()), range, unit);
    }

    /** The field shows the value in the value's own unit. */
    public static ValueField<UnitDouble> udFld(UnitDouble init, DoubleVR range)
    {
        Unit<?> unit = init.getUnit();
        return udFld(init, range, () -> unit);
    }

    public static ValueField<UnitDouble> udFld(double init, DoubleVR range, Unit<?> unit)
    {
        return udFld(new UnitDouble(init, unit), range, () -> unit);
    }

    public static ValueField<UnitDouble> udFld(UnitDouble init, DoubleVR range, IUnitSrc unit)
    {
        ValueField<UnitDouble> fld = new ValueField<>(new UnitDoubleFormat(unit), init);
        fld.setFilter(unitFilter(range, unit));
        return fld;
    }

    public static ValueField<Double> doubleFld()
    {
        return doubleFld(0.0, DoubleVR.UNBOUNDED);
    }

    public static ValueField<Double> doubleFld(double init)
    {
        return doubleFld(init, DoubleVR.UNBOUNDED);
    }

    public static ValueField<Double> doubleFld(DoubleVR range)
    {
        return doubleFld(0.0, range);
    }

    public static ValueField<Double> doubleFld(double init, DoubleVR range)
    {
        ValueField<Double> fld = new ValueField<>(new DoubleFormat(), init);
        fld.setFilter(v -> range == null || range.isValid(v));
        return fld;
    }

    public static ValueField<Integer> intFld(IntVR range)
    {
        return intFld(0, range);
    }

    public static ValueField<Integer> intFld(int init, IntVR range)
    {
        ValueField<Integer> fld = new ValueField<>(new IntFormat(), init);
        fld.setFilter(v -> range == null || range.isValid(v));
        return fld;
    }

    /** The range as a test of a unit value shown in the given unit; it reads as the range. */
    static Predicate<UnitDouble> unitFilter(DoubleVR range, IUnitSrc unit)
    {
        return new Predicate<>()
        {
            @Override
            public boolean test(UnitDouble v)
            {
                if (range == null)
                    return true;
                if (v == null)
                    return false;
                if (range instanceof UnitDoubleVR ur && ur.unit != null)
                    return ur.isValid(v);
                return range.isValid(unit != null ? v.get(unit.getUnit()) : v.getRawValue());
            }

            @Override
            public String toString()
            {
                if (range == null)
                    return "";
                Object u = range instanceof UnitDoubleVR ur && ur.unit != null ? ur.unit : unit != null ? unit.getUnit() : null;
                String us = u == null ? "" : u.toString();
                return us.isEmpty() ? range.toString() : range + " " + us;
            }
        };
    }
}
