package org.jscience.physics.units;

/**
 * Units outside the SI, each defined from SI units.
 */
public final class NonSI
{
    private NonSI() {}

    /**
     * Only these eleven units exist here; JScience's NonSI also defines many more, such as MILE
     * and ATMOSPHERE.
     */
    public static final Unit<?> FOOT = SI.METER.multiply(0.3048).named("ft");
    public static final Unit<?> INCH = SI.METER.multiply(0.0254).named("in");
    public static final Unit<?> POUND = SI.KILOGRAM.multiply(0.45359237).named("lb");
    public static final Unit<?> MINUTE = SI.SECOND.multiply(60).named("min");
    public static final Unit<?> HOUR = SI.SECOND.multiply(3600).named("h");
    public static final Unit<?> PERCENT = Unit.ONE.multiply(0.01).named("%");
    public static final Unit<?> DEGREE_ANGLE = SI.RADIAN.multiply(Math.PI / 180).named("°");
    public static final Unit<?> RANKINE = SI.KELVIN.multiply(5.0 / 9.0).named("°R");
    public static final Unit<?> FAHRENHEIT = RANKINE.shift(459.67).named("°F");
    public static final Unit<?> INCH_OF_MERCURY = SI.PASCAL.multiply(3386.388).named("inHg");
    public static final Unit<?> BTU = SI.JOULE.multiply(1055.05585262).named("BTU");
}
