/*
 * Declares the property definitions that results output nodes carry. Plain TypedProps made with
 * newProp hold values that are not displayed, such as the project data, the compiled table, line
 * root points and directions, and the concentration map. DisplayProps add a label, a description
 * and a comparison editor. Each UnitDouble value has a default of zero in a fixed unit and passes
 * the same integer to its display build call and to its unitdouble comparison editor, for example
 * 15 for both dP and pressure. IS_VISIBLE carries EvdatorData.VISIBILITY_MARKER.
 */
package evdator.feature.results;

import static org.jscience.physics.units.SI.CELSIUS;
import static org.jscience.physics.units.SI.KILOGRAM;
import static org.jscience.physics.units.SI.METER;
import static org.jscience.physics.units.SI.PASCAL;
import static org.jscience.physics.units.SI.SECOND;
import static thunderheadeng.util.TypedProps.newProp;
import static evdator.Intl.intl;

import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TypedProp;

import evdator.data.EvdatorData;
import evdator.feature.props.DisplayProp;
import evdator.feature.props.DisplayProps;
import evdator.feature.props.PropComparisons;
import evdator.io.contamx.PrjData;

//----------------------------------------------------------------------------------------------------------------------
/**
 * Property specifications for results output nodes.
 */
public class NodeProps
{
    //----------------------------------------------------------------------------------------------------------
    //  properties
    //----------------------------------------------------------------------------------------------------------

    /** Reference to the original prj data for running and reading the simulation output. */
    protected static final TypedProp<PrjData> PRJDATA = newProp("prjdata.input", PrjData.class);

    /**
     * Like each DisplayProp here, this entry chains build, attrComparisonEditor and attrToProp, so
     * the editor is set before the prop is created. It names String.class explicitly, while
     * entries such as SIMULATION_NAME and IS_STALE pass only key, default, label and description
     * and take their type from the default.
     */
    protected static final DisplayProp<String> STR_PATH = DisplayProps.build(
        "output.file.path", String.class, "", intl("File Path"), intl("Path to the CONTAM output file."))
        .attrComparisonEditor(PropComparisons.string())
        .attrToProp();

    /** Compiled data table. */
    protected static final TypedProp<DataTable> DATA_TABLE = newProp("output.dt.table", DataTable.class);

    /** Data file contents. */
    protected static final DisplayProp<String> STR_CONTENT = DisplayProps.build(
        "output.file.content", String.class, "", intl("File Contents"), intl("Contents of the CONTAM output file."))
        .attrComparisonEditor(PropComparisons.string())
        .attrToProp();

    /** Did the output have an error?. */
    protected static final DisplayProp<Boolean> HAS_ERROR = DisplayProps.build(
        "output.file.error", Boolean.class, false,
        intl("Has Error"), intl("Whether or not this simulation output reported an error."))
        .attrComparisonEditor(PropComparisons.booleanCustom(intl("has error"), intl("no error")))
        .attrToProp();

    /** 3D visibility. */
    protected static final TypedProp<Boolean> IS_VISIBLE = newProp("output.visible", true, EvdatorData.VISIBILITY_MARKER);

    /** Is the associated simulation data stale due to changes in input?. */
    protected static final DisplayProp<Boolean> IS_STALE = DisplayProps.build(
            "output.stale", false,
            intl("Stale"), intl("Whether or not these results are up to date with the latest input."))
        .attrComparisonEditor(PropComparisons.booleanCustom(intl("is stale"), intl("not stale")))
        .attrToProp();

    /** Simulation name. */
    protected static final DisplayProp<String> SIMULATION_NAME = DisplayProps.build(
            "output.simulation.name", "",
            intl("Simulation Name"), intl("Name of the simulation that created these results."))
        .attrComparisonEditor(PropComparisons.string())
        .attrToProp();

    /** Differential pressure between the two selected zones. */
    protected static final DisplayProp<UnitDouble> DP = DisplayProps.build(
            "output.dp", new UnitDouble(0, PASCAL),
            intl("dP"), intl("Differential Pressure"), 15)
        .attrComparisonEditor(PropComparisons.unitdouble(15))
        .attrToProp();

    /** dP line root point. */
    protected static final TypedProp<Point3d> DP_ROOT = newProp("output.dp.root", Point3d.class);

    /** dP line direction. */
    protected static final TypedProp<Vector3d> DP_DIR = newProp("output.dp.dir", Vector3d.class);

    /** Mass flow rate between two selected zones (or for the path association). */
    protected static final DisplayProp<UnitDouble> FLOW0 = DisplayProps.build(
            "output.flow0", new UnitDouble(0, KILOGRAM.divide(SECOND)),
            intl("Flow0"), intl("Primary Flow"), 17)
        .attrComparisonEditor(PropComparisons.unitdouble(17))
        .attrToProp();

    /** First flow line root point. */
    protected static final TypedProp<Point3d> FLOW0_ROOT = newProp("output.flow0.root", Point3d.class);

    /** First flow line direction. */
    protected static final TypedProp<Vector3d> FLOW0_DIR = newProp("output.flow0.dir", Vector3d.class);

    /** Secondary path flow rate. Only used for path associations. */
    protected static final DisplayProp<UnitDouble> FLOW1 = DisplayProps.build(
            "output.flow1", new UnitDouble(0, KILOGRAM.divide(SECOND)),
            intl("Flow1"), intl("Secondary Flow"), 17)
        .attrComparisonEditor(PropComparisons.unitdouble(17))
        .attrToProp();

    /** Temperature for a simulation IAQ node. */
    protected static final DisplayProp<UnitDouble> TEMPERATURE = DisplayProps.build(
            "output.temperature", new UnitDouble(0, CELSIUS),
            intl("Temperature"), "", 14)
        .attrComparisonEditor(PropComparisons.unitdouble(14))
        .attrToProp();

    /** Pressure. */
    protected static final DisplayProp<UnitDouble> PRESSURE = DisplayProps.build(
            "output.pressure", new UnitDouble(0, PASCAL),
            intl("Pressure"), "", 15)
        .attrComparisonEditor(PropComparisons.unitdouble(15))
        .attrToProp();

    /** Density. */
    protected static final DisplayProp<UnitDouble> DENSITY = DisplayProps.build(
            "output.density", new UnitDouble(0, KILOGRAM.divide(METER.pow(3))),
            intl("Density"), "", 22)
        .attrComparisonEditor(PropComparisons.unitdouble(22))
        .attrToProp();

    /** Mapping of concentrations. */
    protected static final TypedProp<Map<String, Double>> CONCENTRATIONS = newProp("output.concentrations", Map.class);
}
//----------------------------------------------------------------------------------------------------------------------
