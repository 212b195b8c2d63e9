package thunderheadeng.units;

import java.io.Serializable;
import java.util.Objects;

import org.jscience.physics.units.Unit;

/**
 * An immutable value with its unit. The value is kept in the unit it was given in.
 */
public class UnitDouble implements Comparable<UnitDouble>, Serializable
{
    private static final long serialVersionUID = 1L;

    private final double d_value;
    private final Unit d_unit;

    public UnitDouble(double value, Unit unit)
    {
        d_value = value;
        d_unit = unit;
    }

    public static boolean areCompatible(Unit u1, Unit u2)
    {
        return u1 == null || u2 == null || u1.isCompatible(u2);
    }

    /** Converts a value from one unit to another. */
    public static double convert(double value, Unit from, Unit to)
    {
        if (from == null || to == null || from.equals(to))
            return value;
        return from.getConverterTo(to).convert(value);
    }

    public Unit getUnit()
    {
        return d_unit;
    }

    /** The value in its own unit. */
    public double getRawValue()
    {
        return d_value;
    }

    /** The value in its own unit. */
    public double getValueNoUnit()
    {
        return d_value;
    }

    public double getValue(Unit unit)
    {
        return convert(d_value, d_unit, unit);
    }

    public double get(Unit unit)
    {
        return getValue(unit);
    }

    public UnitDouble convert(Unit unit)
    {
        if (Objects.equals(unit, d_unit))
            return this;
        return new UnitDouble(getValue(unit), unit);
    }

    public UnitDouble add(UnitDouble other)
    {
        return new UnitDouble(d_value + other.getValue(d_unit), d_unit);
    }

    public UnitDouble sub(UnitDouble other)
    {
        return new UnitDouble(d_value - other.getValue(d_unit), d_unit);
    }

    /** The distance between the two values (never negative), in this value's unit. */
    public UnitDouble diff(UnitDouble other)
    {
        return new UnitDouble(Math.abs(d_value - other.getValue(d_unit)), d_unit);
    }

    public UnitDouble multiply(UnitDouble other)
    {
        return new UnitDouble(d_value * other.d_value, product(d_unit, other.d_unit, true));
    }

    public UnitDouble divide(UnitDouble other)
    {
        return new UnitDouble(d_value / other.d_value, product(d_unit, other.d_unit, false));
    }

    private static Unit product(Unit u1, Unit u2, boolean multiply)
    {
        Unit a = u1 == null ? Unit.ONE : u1;
        Unit b = u2 == null ? Unit.ONE : u2;
        return multiply ? a.multiply(b) : a.divide(b);
    }

    public UnitDouble root(int n)
    {
        Unit u = d_unit == null ? null : d_unit.root(n);
        return new UnitDouble(Math.pow(d_value, 1.0 / n), u);
    }

    public UnitDouble scale(double factor)
    {
        return new UnitDouble(d_value * factor, d_unit);
    }

    public UnitDouble abs()
    {
        return d_value < 0 ? new UnitDouble(-d_value, d_unit) : this;
    }

    @Override
    public int compareTo(UnitDouble other)
    {
        return Double.compare(d_value, other.getValue(d_unit));
    }

    /** Compares with an absolute tolerance given in this value's unit. */
    public int compareTo(UnitDouble other, double tol)
    {
        double o = other.getValue(d_unit);
        if (Math.abs(d_value - o) <= tol)
            return 0;
        return d_value < o ? -1 : 1;
    }

    /** Compares with a tolerance relative to the larger magnitude. */
    public int compareToRel(UnitDouble other, double relTol)
    {
        double o = other.getValue(d_unit);
        if (Math.abs(d_value - o) <= relTol * Math.max(Math.abs(d_value), Math.abs(o)))
            return 0;
        return d_value < o ? -1 : 1;
    }

    public static UnitDouble max(UnitDouble a, UnitDouble b)
    {
        return a.compareTo(b) >= 0 ? a : b;
    }

    public boolean lt(UnitDouble other, double tol)
    {
        return compareTo(other, tol) < 0;
    }

    public boolean gt(UnitDouble other, double tol)
    {
        return compareTo(other, tol) > 0;
    }

    public boolean le(UnitDouble other, double tol)
    {
        return compareTo(other, tol) <= 0;
    }

    public boolean epsilonEquals(UnitDouble other, double eps)
    {
        return other != null && compareTo(other, eps) == 0;
    }

    /** Equal within a small tolerance relative to the magnitudes. */
    public boolean tolEquals(UnitDouble other)
    {
        if (other == null)
            return false;
        double o = other.getValue(d_unit);
        return Math.abs(d_value - o) <= 1e-9 * Math.max(1, Math.max(Math.abs(d_value), Math.abs(o)));
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof UnitDouble ud && Double.compare(d_value, ud.d_value) == 0 && Objects.equals(d_unit, ud.d_unit);
    }

    @Override
    public int hashCode()
    {
        return Double.hashCode(d_value) * 31 + Objects.hashCode(d_unit);
    }

    /** The value and the unit symbol, e.g. "2.5 m"; {@link #valueOf(String)} reads it back. */
    @Override
    public String toString()
    {
        String u = d_unit == null ? "" : d_unit.toString();
        return u.isEmpty() ? Double.toString(d_value) : d_value + " " + u;
    }

    public static UnitDouble valueOf(String text)
    {
        String s = text.trim();
        int sp = s.indexOf(' ');
        if (sp < 0)
            return new UnitDouble(Double.parseDouble(s), Unit.ONE);
        return new UnitDouble(Double.parseDouble(s.substring(0, sp)), Unit.valueOf(s.substring(sp + 1)));
    }
}
