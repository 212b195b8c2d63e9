/*
 * Declares the weather data model as typed properties, each with a name, a default and a storage
 * attribute, all registered in PROP_TYPES. The dialog, the project writer and the legacy upgrade
 * read and write through these constants, and the upgrade copies each prop listed in PROP_TYPES.
 */
package evdator.feature.weather;

import java.util.Arrays;
import java.util.List;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TypedProp;

import evdator.data.AFlatModelData;
import evdator.feature.props.PropertyDefs;
import evdator.feature.props.TypedProps;

public class WeatherProps extends AFlatModelData {
    static final long serialVersionUID = 1L;

    /**
     * Must be initialized before the props below, because each one registers into it during static
     * initialization; declared after them, it would still be null at that point.
     */
    public static final PropertyDefs<WeatherProps> PROP_TYPES = newPropertyDefs(WeatherProps.class);
    /**
     * Kept as a list so a scenario can carry several temperatures; the dialog skips the humidity
     * recalculation when the list has more than one entry.
     */
    public static final TypedProp<List<UnitDouble>> ambientTemp = TypedProps.buildGeneric(
            "ambientTemp", List.class, Arrays.asList(new UnitDouble(20, SI.CELSIUS))).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
    public static final TypedProp<UnitDouble> absPressure = TypedProps.build(
            "absPressure", new UnitDouble(101325, SI.PASCAL)).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
    public static final TypedProp<Double> relativeHumidity = TypedProps.build(
            "relativeHumidity", 0.0).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
    public static final TypedProp<Double> humidityRatio = TypedProps.build(
            "humidityRatio", 0.0).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
    public static final TypedProp<Double> massFraction = TypedProps.build(
            "massFraction", 0.0).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
    public static final TypedProp<List<UnitDouble>> windDirection = TypedProps.buildGeneric(
            "windDirection", List.class, Arrays.asList(new UnitDouble(0.0, NonSI.DEGREE_ANGLE))).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
    public static final TypedProp<UnitDouble> windSpeed = TypedProps.build(
            "windSpeed", new UnitDouble(0.0, SI.METER.divide(SI.SECOND))).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
    // wind speed modifier calculation data props
    public static final TypedProp<UnitDouble> roofWallHeight = TypedProps.build(
            "roofWallHeight", new UnitDouble(10, SI.METER)).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
    public static final TypedProp<Double> localTerrainConst = TypedProps.build(
            "localTerrainConst", 0.6).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
    public static final TypedProp<Double> velocityProfileExpo = TypedProps.build(
            "velocityProfileExpo", 0.28).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
    /**
     * The default 0.36 equals 0.6² × (10 m / 10)^(2 × 0.28), the WindEditor formula applied to the
     * three defaults above.
     */
    public static final TypedProp<Double> windSpeedModifier = TypedProps.build(
            "windSpeedModifier", 0.36).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

    @Override
    protected PropertyDefs<WeatherProps> getPropertyDefs() {
        return PROP_TYPES;
    }
}
