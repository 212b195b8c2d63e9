package org.jscience.physics.units;

/**
 * SI base and derived units, and the prefixes the program uses.
 */
public final class SI
{
    private SI() {}

    public static final Unit<?> METER = Unit.base("m");
    public static final Unit<?> KILOGRAM = Unit.base("kg");
    public static final Unit<?> SECOND = Unit.base("s");
    public static final Unit<?> KELVIN = Unit.base("K");
    public static final Unit<?> MOLE = Unit.base("mol");

    public static final Unit<?> RADIAN = Unit.ONE.alternate("rad");
    public static final Unit<?> GRAM = KILOGRAM.multiply(0.001).named("g");
    public static final Unit<?> CELSIUS = KELVIN.shift(273.15).named("°C");
    /**
     * Pa and J here equal their base-unit products; in JScience they are alternate units, unequal
     * to those products.
     */
    public static final Unit<?> PASCAL = KILOGRAM.divide(METER.multiply(SECOND.pow(2))).named("Pa");
    public static final Unit<?> JOULE = KILOGRAM.multiply(METER.pow(2)).divide(SECOND.pow(2)).named("J");

    public static <Q> Unit<Q> KILO(Unit<Q> unit)
    {
        return unit.prefix("k", 1e3);
    }

    public static <Q> Unit<Q> CENTI(Unit<Q> unit)
    {
        return unit.prefix("c", 1e-2);
    }

    public static <Q> Unit<Q> MICRO(Unit<Q> unit)
    {
        return unit.prefix("µ", 1e-6);
    }
}
