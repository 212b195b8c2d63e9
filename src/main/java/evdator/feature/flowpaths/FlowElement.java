/*
 * Models one airflow element as a named bag of typed properties and turns those properties into
 * the turbulent and laminar flow coefficients that FlowPathMathUtil computes. Every property
 * constant registers with PROP_TYPES and stores its value in the single d_properties set, which is
 * also what gets serialized. The coefficient getters switch on POWERLAW_MODEL and read only the
 * properties that model uses. Leakage-area models first reduce their per-item, per-length or
 * per-area value to square meters through LeakageAreaTypeInfo. readObject rewrites values read
 * from older streams into the current property layout before the element is used.
 */
package evdator.feature.flowpaths;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.ILabeled;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.theUtil;

import static evdator.Intl.intl;
import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.property.Function1dProp;
import evdator.data.value.APiecewiseFunction1d;
import evdator.data.value.IFunction1d;
import evdator.data.value.PiecewiseFunction1d;
import evdator.feature.props.DisplayProp;
import evdator.feature.props.DisplayProps;
import evdator.feature.props.PropComparisons;
import evdator.feature.props.PropertyDefs;
import evdator.feature.props.TypedProps;
import evdator.feature.tags.Tag;
import evdator.feature.tags.TagsUtil;
import evdator.io.EvdatorIO;
import evdator.io.EvdatorOIS;
import evdator.unitsystem.SIUS;

/**
 * All state lives in d_properties, so get and set on any constant below read and write that one
 * set, and clone copies go through NamedMerlinObj.
 */
public class FlowElement extends NamedMerlinObj 
        implements Serializable, ISurrogate, IDirectDependent<EvdatorData> {
    
    private static final long serialVersionUID = 1;
    
    /**
     * Each constant carries a shown label, a short type code that getPowerlawModelType hands out,
     * a description, and a property set that the FlowElement constructor merges in.
     */
    public enum PowerlawModel implements ILabeled{
        
        ORIFICE_AREA (intl("Orifice Area"), "plr_orfc", 
                intl("Airflow through an orifice on the face of a room.")),
        LEAKAGE_AREA (intl("Leakage Area"), "plr_leak", 
                intl("A typical area of leakage that occurs between rooms in residential buildings.")),
        STAIRWELL(intl("Stairwell"), "plr_stair", 
                intl("Airflow within a building stairwell.")),
        SHAFT(intl("Shaft"), "plr_shaft", 
                intl("Airflow within a building shaft, typically for an elevator.")),
        Q_V_P(intl("Q vs P"), "csf_qsp", 
              intl("Volume flow rate as a function of pressure difference across the element.")),
        SELF_REG_VENT(intl("Self-regulating Vent"), "srv_jwa",
                intl("Two-way airflow across a path with bidirectional limits on airflow rate.")),
        CONSTANT_MASS_FLOW_FAN (intl("Constant Mass Flow Fan"), "fan_cmf",
                intl("Airflow has a constant mass flow rate.")),
        CONSTANT_VOLUME_FLOW_FAN (intl("Constant Volume Flow Fan"), "fan_cvf",
                intl("Airflow has a constant volume flow rate.")),
        PERFORMANCE_CURVE ( intl("Performance Curve"), "fan_fan", 
                intl("Create a fan based on a performance curve.") ),
        TWOWAY_ONE( intl("Two-way - One Opening"), "dor_door",
                intl("Two-way airflow for large openings such as doors.") ),
        TWOWAY_TWO( intl("Two-way - Two Opening"), "dor_pl2",
                intl("Two-way airflow accounting for the stack effect on tall openings.") );
        
        /**
         * name is what toString and getName show, while type is the code string returned by
         * getPowerlawModelType.
         */
        public final String name, type;
        
        /**
         * Every constant here uses the three-argument constructor, so each defaultProps is an
         * empty PropertySet.
         */
        public final PropertySet defaultProps;
        
        public final String description;
        
        /**
         * Delegates with an empty list, so the constant gets no extra default properties.
         */
        PowerlawModel(String name, String type, String description){
            this(name, type, description, Collections.emptyList());
        }
        
        PowerlawModel(String name, String type, String description, List<TypedProp<?>> defaultProps){
            this.name = name;
            this.type = type;
            this.description = description;
            this.defaultProps = new PropertySet();
            // Stores each prop at its declared default value, so merging this set into an element
            // seeds those props with their defaults.
            for(TypedProp prop : defaultProps){
                this.defaultProps.set(prop, prop.defVal);
            }
        }
        
        public String toString(){
            return this.name;
        }

        @Override
        public String getName() {
            return this.name;
        }
        
        public String getDescription(){
            return description;
        }
    }
    
    /**
     * Chooses how a leakage-area element's area is measured; LeakageAreaTypeInfo maps each choice
     * to its property and to a square-meter conversion.
     */
    public enum LeakageAreaType implements ILabeled{
        ITEM(1, intl("Per Item")),
        LENGTH(2, intl("Per Unit Length")),
        AREA(3, intl("Per Unit Area"));
        
        public final String name;
        /**
         * Appended to the LEAKAGE_AREA type code by getPowerlawModelType, for example LENGTH
         * yields plr_leak2.
         */
        public final int sequence;
        
        LeakageAreaType(int sequence, String name){
            this.sequence = sequence;
            this.name = name;
        }
        
        @Override
        public String toString(){
            return this.name;
        }
        
        @Override
        public String getDescription(){
            return "";
        }
        
        @Override
        public String getName(){
            return name;
        }
    }
    
    /**
     * Must stay the first static field: the props below pass PROP_TYPES to attrStoreAs during
     * static initialization, which runs in textual order, so declaring it later would hand them
     * null. The serializedOnly accessors read d_properties and replace it with a fresh empty set.
     */
    public static final PropertyDefs<FlowElement> PROP_TYPES = new PropertyDefs<>(FlowElement.class,
            PropertyDefs.serializedOnly(el->el.d_properties, el->el.d_properties = new PropertySet()),
            NamedMerlinObj.PROP_TYPES);
    
    /**
     * isDefault tests this for null. The clone-value lambda ignores its arguments and yields null,
     * so a copy made through it reads as non-default.
     */
    public static final TypedProp<FlowElementRoot.Default> DEFAULT_TYPE = TypedProps.build(
            "FlowElement.DEFAULT_TYPE", FlowElementRoot.Default.class)
            .attrStoreAsPlainOldData(PROP_TYPES)
            .attrCloneValue((s,obj)->null)
            .attrFinish();
    
    public static final DisplayProp<String> DESC = DisplayProps.build(
            "FlowElement.DESC", "", intl("Description"), intl("Flow Element Description"))
            .attrStoreAsPlainOldData(PROP_TYPES)
            .attrFinish();
    
    /**
     * Makes the shared EvdatorData.DESCRIPTION key resolve to the value stored under DESC.
     */
    public static final DisplayProp<String> DESCRIPTION = PROP_TYPES.storeDirectWrapper(
            EvdatorData.DESCRIPTION, DESC).attrFinish();
    
    public static final DisplayProp<Color> COLOR = DisplayProps.build(
            "FlowElement.COLOR", Color.class, Color.BLACK, intl("Color"), intl("Flow Element Color"))
            .attrStoreAsPlainOldData(PROP_TYPES)
            .attrFinish();
   
    /**
     * Has no stored value of its own; its getter returns the element's COLOR.
     */
    public static final DisplayProp<Color> SEARCH_COLOR = PROP_TYPES.storeAsWrapper(EvdatorData.SEARCH_COLOR)
            .attrGetter((FlowElement el) -> el.get(COLOR), COLOR)
            .attrFinish();
    
     public static final DisplayProp<Set<Tag>> TAGS = TagsUtil.newTagsProp(PROP_TYPES);
    
    
    /**
     * Read-only and transient: its value always comes from isDefault, that is, from whether
     * DEFAULT_TYPE is set. readObject still handles a stored true value found in the deserialized
     * set.
     */
    public static final TypedProp<Boolean> IS_DEFAULT = TypedProps.build(
            "FlowElement.IS_DEFAULT", false)
            .attrStoreAsReadOnly(PROP_TYPES)
            .attrGetter(FlowElement::isDefault, DEFAULT_TYPE)
            .attrMarkTransient()
            .attrFinish();
    
    /**
     * Chooses which branch getTurbulentFlow and getLaminarFlow take. Constructors that are not
     * given a law use ORIFICE_AREA.
     */
    public static final DisplayProp<PowerlawModel> POWERLAW_MODEL = 
            DisplayProps.build("FlowElement.POWERLAW_MODEL", PowerlawModel.class, PowerlawModel.ORIFICE_AREA, 
            intl("Powerlaw Model"), intl("Powerlaw Model for Element mass flow"))
            .attrStoreAsPlainOldData(PROP_TYPES)
            .attrComparisonEditor(PropComparisons.options(PowerlawModel.values()))
            .attrFinish();
    
    public static final DisplayProp<UnitDouble> CROSS_SECTIONAL_AREA = 
            DisplayProps.build("FlowElement.CROSS_SECTIONAL_AREA",
                    new UnitDouble(1, SI.METER.pow(2)), intl("Cross-Sectional Area"), 
                    intl("Total area of the opening"), 2)
                    .attrStoreAsPlainOldData(PROP_TYPES)
                    .attrComparisonEditor(PropComparisons.unitdouble(2))
                    .attrFinish();
    
    public static final DisplayProp<Double> PRESSURE_EXPONENT = DisplayProps.build(
            "FlowElement.PRESSURE_EXPONENT", 0.65, intl("Flow Exponent"), 
            intl("n of the mass flow powerlaw formula"))
            .attrStoreAsPlainOldData(PROP_TYPES)
            .attrComparisonEditor(PropComparisons.dbl())
            .attrFinish();
    
    public static final DisplayProp<Double> DISCHARGE_COEFFICIENT = DisplayProps.build(
            "FlowElement.DISCHARGE_COEFFICIENT", 0.6, intl("Discharge Coefficient"), 
            intl("C of the mass flow powerlaw formula"))
            .attrStoreAsPlainOldData(PROP_TYPES)
            .attrComparisonEditor(PropComparisons.dbl())
            .attrFinish();
    
    public static final DisplayProp<Double> REYNOLDS_NUMBER = DisplayProps.build(
            "FlowElement.REYNOLDS_NUMBER", 30.0, intl("Reynolds Number"), 
            intl("Relative ratio of viscous to inertial forces which helps dictate laminar vs. turbulent flow"))
            .attrStoreAsPlainOldData(PROP_TYPES)
            .attrComparisonEditor(PropComparisons.dbl())
            .attrFinish();
    
    public static final DisplayProp<UnitDouble> STAIR_SHAFT_DZ = DisplayProps.build(
            "FlowElement.STAIR_SHAFT_DZ", new UnitDouble(3, SI.METER), intl("Distance Between Levels"), 
            intl("Vertical distance between doorways of the stairwell"), 
            0)
            .attrStoreAsPlainOldData(PROP_TYPES)
            .attrComparisonEditor(PropComparisons.unitdouble(0))
            .attrFinish();
    
    /**
     * Reference pressure that both leakage-area coefficient calls receive, together with
     * PRESSURE_EXPONENT.
     */
    public static final DisplayProp<UnitDouble> PRESSURE_DIFFERENCE = DisplayProps.build(
            "FlowElement.PRESSURE_DIFFERENCE", new UnitDouble(10, SI.PASCAL), intl("Pressure Difference"),
            intl("The reference pressure difference for teh associated leakager rating"), 
            15)
            .attrStoreAsPlainOldData(PROP_TYPES)
            .attrComparisonEditor(PropComparisons.unitdouble(15))
            .attrFinish();
    
    public static final DisplayProp<LeakageAreaType> LEAKAGE_AREA_TYPE = 
            DisplayProps.build("FlowElement.LEAKAGE_AREA_TYPE", LeakageAreaType.class, LeakageAreaType.ITEM, 
            intl("Leakage Area Type"), intl("Determines how the total leakage area for the flow path will be calculated"))
            .attrStoreAsPlainOldData(PROP_TYPES)
            .attrComparisonEditor(PropComparisons.options(LeakageAreaType.values()))
            .attrFinish();
    
    /**
     * Stays registered so readObject can still read the single area value found in older streams;
     * readObject converts that value into one of the per-type props and then removes it.
     */
    @Deprecated
    public static final DisplayProp<UnitDouble> LEAKAGE_AREA = DisplayProps.build(
            "FlowElement.LEAKAGE_AREA", new UnitDouble(1,SI.METER.pow(2)), intl("Leakage Area"), 
            intl(""), 2)
            .attrStoreAsPlainOldData(PROP_TYPES)
            .attrFinish();
    
    public static final DisplayProp<UnitDouble> LEAKAGE_AREA_PER_ITEM = DisplayProps.build(
            "FlowElement.LEAKAGE_AREA_PER_ITEM", new UnitDouble(1,SI.METER.pow(2)), intl("Area per Item"),
            intl("Leakage Area per flow path item"), 2)
            .attrStoreAsPlainOldData(PROP_TYPES)
            .attrComparisonEditor(PropComparisons.unitdouble(2))
            .attrFinish();
    
    public static final DisplayProp<UnitDouble> LEAKAGE_AREA_PER_LENGTH = DisplayProps.build(
            "FlowElement.LEAKAGE_AREA_PER_LENGTH", new UnitDouble(1,SI.METER), intl("Area per Unit Length"),
            intl("Leakage Area per flow path length"), 0)
            .attrStoreAsPlainOldData(PROP_TYPES)
            .attrComparisonEditor(PropComparisons.unitdouble(0))
            .attrFinish();
    
    public static final DisplayProp<UnitDouble> LEAKAGE_AREA_PER_AREA = DisplayProps.build(
            "FlowElement.LEAKAGE_AREA_PER_AREA", new UnitDouble(.00035, Unit.ONE), intl("Area per Unit Area"),
            intl("Leakage area per flow path area"), 10)
            .attrStoreAsPlainOldData(PROP_TYPES)
            .attrComparisonEditor(PropComparisons.unitdouble(10))
            .attrFinish();
    
    /**
     * Used only by readObject, which writes this value of 1 into AREA-type leakage elements whose
     * stream lacks LEAKAGE_AREA_PER_AREA.
     */
    @Deprecated
    public static final UnitDouble PRE_202_LEAKAGE_AREA_PER_AREA = new UnitDouble(1, Unit.ONE);
    
    public static final DisplayProp<UnitDouble> PEOPLE_DENSITY = DisplayProps.build(
            "FlowElement.PEOPLE_DENSITY", new UnitDouble(0, Unit.ONE.divide(SI.METER.pow(2))), 
            intl("People Density"), intl("Density of people occupying the stairwell"), 
            22)
            .attrStoreAsPlainOldData(PROP_TYPES)
            .attrComparisonEditor(PropComparisons.unitdouble(8))
            .attrFinish();
    
    public static final DisplayProp<Boolean> STAIR_TREADS_OPEN = DisplayProps.build(
            "FlowElement.STAIR_TREADS_OPEN", false, intl("Stair Treads"), 
            intl("The stair tread can either be open or closed, affecting airflow"))
            .attrStoreAsPlainOldData(PROP_TYPES)
            .attrComparisonEditor(PropComparisons.booleanCustom(intl("is open"), intl("is closed")))
            .attrFinish();
    
    public static final DisplayProp<UnitDouble> PERIMETER = DisplayProps.build(
            "FlowElement.PERIMETER", new UnitDouble(10, SI.METER), intl("Perimeter"), 
            intl("Length of the perimeter of the cross-sectional area of the shaft, determining hydraulic diameter"), 
            0)
            .attrStoreAsPlainOldData(PROP_TYPES)
            .attrComparisonEditor(PropComparisons.unitdouble(0))
            .attrFinish();
    
    public static final DisplayProp<UnitDouble> ROUGHNESS = DisplayProps.build(
            "FlowElement.ROUGHNESS", new UnitDouble(0.1, SI.METER), intl("Roughness"), 
            intl("Average size of protrusions from the shaft wall into the airflow"), 
            0)
            .attrStoreAsPlainOldData(PROP_TYPES)
            .attrComparisonEditor(PropComparisons.unitdouble(0))
            .attrFinish();
    
    public static final DisplayProp<UnitDouble> MAX_FLOW_RATE = DisplayProps.build(
            "FlowElement.MAX_FLOW_RATE", new UnitDouble(.02, SI.METER.pow(3).divide(SI.SECOND)), 
            intl("Vent Max Volume Flow Rate"), intl("Maximum airflow rate allowed through paths using this element."), 
            27)
            .attrStoreAsPlainOldData(PROP_TYPES)
            .attrComparisonEditor(PropComparisons.unitdouble(27))
            .attrFinish();
    
    public static final DisplayProp<UnitDouble> REGULATING_PRESSURE = DisplayProps.build(
            "FlowElement.REGULATING_PRESSURE", new UnitDouble(.5, SI.PASCAL), 
            intl("Regulating Pressure"), intl("Approximate pressure difference above which airflow will be limited to the maximum flow rate."), 
            15)
            .attrStoreAsPlainOldData(PROP_TYPES)
            .attrComparisonEditor(PropComparisons.unitdouble(15))
            .attrFinish();
    
    /**
     * Holds a fraction of MAX_FLOW_RATE; the default of .0001 caps reverse flow at .000002 m³/s
     * when the maximum is .02 m³/s.
     */
    public static final DisplayProp<UnitDouble> REVERSE_FLOW_FRACTION = DisplayProps.build(
            "FlowElement.REVERSE_FLOW_FRACTION", new UnitDouble(.0001, Unit.ONE), 
            intl("Reverse Flow Fraction"), intl("Fraction of the Maximum Flow Rate that this element is limited to when the pressure difference is negative."), 
            10)
            .attrStoreAsPlainOldData(PROP_TYPES)
            .attrComparisonEditor(PropComparisons.unitdouble(10))
            .attrFinish();
    
    public static final DisplayProp<UnitDouble> CONSTANT_FAN_MAX_FLOW_RATE = DisplayProps.build(
            "FlowElement.CONSTANT_FAN_MAX_FLOW_RATE", new UnitDouble(1, SI.KILOGRAM.divide(SI.SECOND)), 
            intl("Fan Max Mass Flow Rate"), intl("Maximum constant mass flow rate allowed of this fan."), 
            17)
            .attrStoreAsPlainOldData(PROP_TYPES)
            .attrComparisonEditor(PropComparisons.unitdouble(26))
            .attrFinish();
    
    public static final DisplayProp<UnitDouble> CONSTANT_FAN_VOLUME_FLOW_RATE = DisplayProps.build(
            "FlowElement.CONSTANT_FAN_VOLUME_FLOW_RATE", new UnitDouble(1, SI.METER.pow(3).divide(SI.SECOND)), 
            intl("Fan Max Volume Flow Rate"), intl("Maximum volumetric flow rate allowed of this fan."), 
            27)
            .attrStoreAsPlainOldData(PROP_TYPES)
            .attrComparisonEditor(PropComparisons.unitdouble(27))
            .attrFinish();
    
    public static final DisplayProp<UnitDouble> PERFORMANCE_CURVE_ORIFICE_AREA = 
    DisplayProps.build("FlowElement.PERFORMANCE_CURVE_ORIFICE_AREA", 
    new UnitDouble(0.01, SI.METER.pow(2)), intl("Equivalent Orifice Area"), 
    intl("Fan opening"), 2)
    .attrStoreAsPlainOldData(PROP_TYPES)
    .attrComparisonEditor(PropComparisons.unitdouble(2))
    .attrFinish();
    
    public static final DisplayProp<Double> PERFORMANCE_CURVE_CUTOFF_RATIO = DisplayProps.build(
            "FlowElement.PERFORMANCE_CURVE_CUTOFF_RATIO", .1, intl("Cut-off Ratio"), 
            intl("Fan speed ratio"))
            .attrStoreAsPlainOldData(PROP_TYPES)
            .attrComparisonEditor(PropComparisons.dbl())
            .attrFinish();
    
    /**
     * Default curve comes from getInputDefault, with flow rate as the first variable and pressure
     * as the second; getFanPerformanceCurve returns it.
     */
    public static final Function1dProp PERFORMANCE_CURVE = 
            PROP_TYPES.storeAsPlainOldData(new Function1dProp("FlowElement.PERFORMANCE_CURVE", getInputDefault(),
                    intl("Performance Curve"), intl("Edit Performance curve data"), intl("Flow Element"),
                    new Function1dProp.Var(intl("Flow Rate"), 17,
                            UnitDoubleVR.between(-Double.MAX_VALUE, 
                                    Double.MAX_VALUE, SI.KILOGRAM.divide(SI.SECOND), true, true)),
                    new Function1dProp.Var(intl("Pressure"), 15,
                            UnitDoubleVR.between(-Double.MAX_VALUE, 
                                    Double.MAX_VALUE, SI.PASCAL, true, true))))
                 .attrFinish();
    
    /**
     * Builds four points in which pressure falls from 150 to 60 as flow rises from 0 to 4. It is a
     * plain PiecewiseFunction1d, unlike the Q vs P default.
     */
    private static PiecewiseFunction1d getInputDefault(){
        APiecewiseFunction1d.Entry[] input = new APiecewiseFunction1d.Entry[4];
        input[0] = new APiecewiseFunction1d.Entry(
                                    SIUS.newud(0.0, 17),
                                    SIUS.newud(150.0, 15));
        input[1] = new APiecewiseFunction1d.Entry(
                                    SIUS.newud(2.0, 17),
                                    SIUS.newud(125.0, 15));
        input[2] = new APiecewiseFunction1d.Entry(
                                    SIUS.newud(3.0, 17),
                                    SIUS.newud(110.0, 15));
        input[3] = new APiecewiseFunction1d.Entry(
                                    SIUS.newud(4.0, 17),
                                    SIUS.newud(60.0, 15));
        return new PiecewiseFunction1d(input);
    }
    
    /**
     * Pressure is the input variable and flow rate the output, the reverse of the order in
     * PERFORMANCE_CURVE. The default curve comes from getQvPDefault.
     */
    public static final Function1dProp Q_V_P_CURVE = 
            PROP_TYPES.storeAsPlainOldData(new Function1dProp("FlowElement.Q_V_P_CURVE", getQvPDefault(),
                    intl("Q vs P"), intl("Volume flow as a function of pressure difference across the element."), 
                    intl("Flow Elements"),
                    new Function1dProp.Var(intl("Pressure"), 15,
                            UnitDoubleVR.between(-Double.MAX_VALUE, 
                                    Double.MAX_VALUE, SI.PASCAL, true, true)),
                    new Function1dProp.Var(intl("Flow Rate"), 27,
                            UnitDoubleVR.between(-Double.MAX_VALUE, 
                                    Double.MAX_VALUE, SI.METER.pow(3).divide(SI.SECOND), true, true)),
           
                    new UnitDouble[]{
                            new UnitDouble(0.0, SIUS.unit(15)),
                            new UnitDouble(0.0, SIUS.unit(27)),
                            new UnitDouble(20.0, SIUS.unit(15)),
                            new UnitDouble(20.0, SIUS.unit(27))
                            }))
                 .attrFinish();
    
    public static final DisplayProp<UnitDouble> DOOR_HEIGHT = DisplayProps.build(
            "FlowElement.DOOR_HEIGHT", new UnitDouble(2, SI.METER), intl("Height"), 
            intl("Doorway height"), 0)
            .attrStoreAsPlainOldData(PROP_TYPES)
            .attrComparisonEditor(PropComparisons.unitdouble(0))
            .attrFinish();
    
    public static final DisplayProp<UnitDouble> DOOR_WIDTH = DisplayProps.build(
            "FlowElement.DOOR_WIDTH", new UnitDouble(0.8, SI.METER), intl("Width"), 
            intl("Doorway width"), 0)
            .attrStoreAsPlainOldData(PROP_TYPES)
            .attrComparisonEditor(PropComparisons.unitdouble(0))
            .attrFinish();
    
    /**
     * The only per-instance state; every property value, including name-related defaults and
     * migrated values, is kept here.
     */
    private PropertySet d_properties = new PropertySet();
 
    /**
     * Creates a non-default element with a random color and the ORIFICE_AREA model.
     */
    public FlowElement(String name){     
        this(name, null, theUtil.newRandomColor(), POWERLAW_MODEL.defVal);
        
    }
    
    /**
     * A null defaultType makes the element non-default, and then isSetNameSupported returns true.
     */
    public FlowElement(String name, FlowElementRoot.Default defaultType, Color color, PowerlawModel law){
        super(name);
        set(DEFAULT_TYPE, defaultType);
        set(COLOR, color);
        set(POWERLAW_MODEL, law);
        // Merging after the set calls lets the law's default properties be added last; every shown
        // law currently contributes an empty set.
        d_properties.merge(law.defaultProps);
        
    }
    /**
     * Deserialization hook that upgrades the property set in order: it turns a stored IS_DEFAULT
     * flag into DEFAULT_TYPE, then moves the single leakage area into a per-type prop, then fills
     * a missing per-area value.
     */
    private void readObject(ObjectInputStream is)  throws IOException,
                                                                      ClassNotFoundException{
        // Must run first, because every step below reads d_properties as restored from the stream.
        is.defaultReadObject();
        
        // Only a stored true flag triggers the lookup; a stored false or an absent flag leaves the
        // set unchanged.
        if(this.d_properties.isDefined(IS_DEFAULT) &&
           this.d_properties.get(IS_DEFAULT)){
            // A set that carries the flag is expected not to carry DEFAULT_TYPE as well; the check
            // only runs when assertions are enabled.
            assert !this.d_properties.isDefined(DEFAULT_TYPE);
            this.d_properties.remove(IS_DEFAULT);
            String name = getName();
            // Builds each default element through its create function and keeps the first one
            // whose name equals this element's name. If no name matches, DEFAULT_TYPE stays unset
            // and the element reads as non-default.
            for(FlowElementRoot.Default def : FlowElementRoot.Default.values()){
                if(def.create.apply(def).getName().equals(name)){
                    this.set(DEFAULT_TYPE, def);
                    break;
                }
            }
        }
        
        // The stream's version decides which of the two migrations below apply.
        int version = EvdatorOIS.getVersion(is);
        // Applies only to leakage-area elements in streams for which VER_0201 reports being later
        // than the stream's version.
        if(EvdatorIO.Version.VER_0201.isLater(version) && this.get(POWERLAW_MODEL) == PowerlawModel.LEAKAGE_AREA){
            LeakageAreaType type = this.get(LEAKAGE_AREA_TYPE);
            // Converting to m² first means the divisions below give plain SI values, for example
            // 0.5 m² with LENGTH becomes 0.5 m of area per meter.
            UnitDouble oldAreaM2 = this.d_properties.get(LEAKAGE_AREA).convert(SI.METER.pow(2));
            // The divisor is one unit of the chosen basis, so the number stays the same and only
            // the unit changes: m² per item, m per meter, or a dimensionless ratio per m².
            if(type == LeakageAreaType.ITEM){
                UnitDouble areaPerItem = oldAreaM2.divide(new UnitDouble(1, Unit.ONE));
                this.set(LEAKAGE_AREA_PER_ITEM, areaPerItem);
            }else if(type == LeakageAreaType.LENGTH){
                UnitDouble areaPerLength = oldAreaM2.divide(new UnitDouble(1, SI.METER));
                this.set(LEAKAGE_AREA_PER_LENGTH, areaPerLength);
            }else if(type == LeakageAreaType.AREA){
                UnitDouble areaPerArea = oldAreaM2.divide(new UnitDouble(1, SI.METER.pow(2)));
                this.set(LEAKAGE_AREA_PER_AREA, areaPerArea);
            }
            // Removed even when the type matched no branch, so LEAKAGE_AREA never stays in a
            // migrated set.
            this.d_properties.remove(LEAKAGE_AREA);
        }
        // When both migrations apply, the one above has already set LEAKAGE_AREA_PER_AREA for
        // AREA-type elements, so this check finds it defined and keeps the migrated value.
        if(EvdatorIO.Version.VER_0202.isLater(version)){
            if(this.get(POWERLAW_MODEL) == PowerlawModel.LEAKAGE_AREA 
                    && this.get(LEAKAGE_AREA_TYPE) == LeakageAreaType.AREA 
                    && !this.d_properties.isDefined(LEAKAGE_AREA_PER_AREA)){
                // Fills in 1 rather than leaving the value to the prop's declared default of
                // .00035.
                this.set(LEAKAGE_AREA_PER_AREA, PRE_202_LEAKAGE_AREA_PER_AREA); 
            }
        }

    }
    
    /**
     * True only when DEFAULT_TYPE holds a non-null value.
     */
    public boolean isDefault(){
        return get(DEFAULT_TYPE) != null;
    }
    
    public Set<Tag> getTags(){
        return get(TAGS);
    }
    
    public void setTags(Set<Tag> tags){
        set(TAGS, tags);
    }  
    
    /**
     * Returns the model's type code; leakage-area codes end with the type's sequence, so ITEM
     * gives plr_leak1 while ORIFICE_AREA gives plr_orfc.
     */
    public String getPowerlawModelType(){
        if(get(POWERLAW_MODEL) == PowerlawModel.LEAKAGE_AREA){
            // The cast is on the value returned by get; a null LEAKAGE_AREA_TYPE would fail when
            // .sequence is read.
            return PowerlawModel.LEAKAGE_AREA.type + ((LeakageAreaType) get(LEAKAGE_AREA_TYPE)).sequence;
        }else{ 
            return get(POWERLAW_MODEL).type;
        }
    }
    
    /**
     * Turbulent flow coefficient for the element's powerlaw model.
     * 
     * @return the coefficient, or 0 for models without one
     */
    public double getTurbulentFlow(){
        // Each branch reads its inputs in SI units (m², m, Pa) before calling the math routine, so
        // the coefficient does not depend on the units the user entered.
        if(this.get(POWERLAW_MODEL) == PowerlawModel.ORIFICE_AREA){
            return FlowPathMathUtil.orificeAreaTurbulentFlow(this.get(CROSS_SECTIONAL_AREA).get(SI.METER.pow(2)), this.get(DISCHARGE_COEFFICIENT));
        }else if(this.get(POWERLAW_MODEL) == PowerlawModel.LEAKAGE_AREA){
            return FlowPathMathUtil.leakageAreaTurbulentFlow(this.getSingleUnitOfLeakArea().get(SI.METER.pow(2)), this.get(DISCHARGE_COEFFICIENT), 
                    this.get(PRESSURE_DIFFERENCE).get(SI.PASCAL), this.get(PRESSURE_EXPONENT));
        }else if(this.get(POWERLAW_MODEL) == PowerlawModel.STAIRWELL){
            return FlowPathMathUtil.stairwellTurbulentFlow(this.get(CROSS_SECTIONAL_AREA).get(SI.METER.pow(2)), this.get(STAIR_SHAFT_DZ).get(SI.METER),
                    this.get(PEOPLE_DENSITY).get(Unit.ONE.divide(SI.METER.pow(2))), this.get(STAIR_TREADS_OPEN));
        }else if(this.get(POWERLAW_MODEL) == PowerlawModel.SHAFT){
            // getShaftData computes both coefficients; this branch keeps only the turbulent one
            // and getLaminarFlow repeats the same call for the laminar one.
            FlowPathMathUtil.ShaftCalcOutput result = 
                    FlowPathMathUtil.getShaftData(this.get(STAIR_SHAFT_DZ).get(SI.METER), this.get(CROSS_SECTIONAL_AREA).get(SI.METER.pow(2)),
                                                                this.get(PERIMETER).get(SI.METER), this.get(ROUGHNESS).get(SI.METER));
            return result.coefTurbulent;
        }else if(this.get(POWERLAW_MODEL) == PowerlawModel.PERFORMANCE_CURVE){
            return FlowPathMathUtil.orificeAreaTurbulentFlow(this.get(PERFORMANCE_CURVE_ORIFICE_AREA).get(SI.METER.pow(2)),
                    this.get(DISCHARGE_COEFFICIENT));
        }else if(this.get(POWERLAW_MODEL) == PowerlawModel.TWOWAY_ONE){
            // A one-opening two-way element is treated as an orifice with the full door area, 2 m
            // × 0.8 m = 1.6 m² for the defaults.
            return FlowPathMathUtil.orificeAreaTurbulentFlow(this.get(DOOR_HEIGHT).get(SI.METER) * this.get(DOOR_WIDTH).get(SI.METER),
                    this.get(DISCHARGE_COEFFICIENT));
        }else if(this.get(POWERLAW_MODEL) == PowerlawModel.TWOWAY_TWO){
            // With two openings each one gets half the door area, so the defaults give 0.8 m².
            return FlowPathMathUtil.orificeAreaTurbulentFlow(this.get(DOOR_HEIGHT).get(SI.METER) * this.get(DOOR_WIDTH).get(SI.METER)/2,
                    this.get(DISCHARGE_COEFFICIENT));
        }else{
            // Reached for Q vs P, self-regulating vent and both constant-flow fan models.
            return 0;
        }
    }
    
    /**
     * Returns the leakage area, in m², for a single item, one meter or one square meter, depending
     * on LEAKAGE_AREA_TYPE.
     */
    private UnitDouble getSingleUnitOfLeakArea(){
        LeakageAreaType type = get(LEAKAGE_AREA_TYPE);
        LeakageAreaTypeInfo typeInfo = new LeakageAreaTypeInfo(type);
        UnitDouble baseValue = get(typeInfo.prop);
        // Multiplies by one unit of the basis, for example a per-area ratio of .00035 becomes
        // .00035 m², and a per-length value of 1 m becomes 1 m².
        return typeInfo.convertToAreaM2.apply(baseValue);
    }
    
    /**
     * Gives the diameter of a circle with the given area, d = 2√(A/π); for 1 m² that is 2 ×
     * √0.3183 ≈ 1.128 m.
     */
    public static UnitDouble areaToDiameter(UnitDouble area){
        // Dividing by a dimensionless π keeps m², so root(2) yields meters.
        return area.divide(new UnitDouble(Math.PI, Unit.ONE)).root(2).multiply(new UnitDouble(2, Unit.ONE));
    }
    
    /**
     * Uses the same model dispatch as getTurbulentFlow; the models it does not handle also return
     * 0.
     */
    public double getLaminarFlow(){
        if(this.get(POWERLAW_MODEL) == PowerlawModel.ORIFICE_AREA){
            
            // The orifice's circular equivalent diameter from areaToDiameter is passed in together
            // with the Reynolds number and the flow exponent.
            return FlowPathMathUtil.orificeAreaLaminarFlow(this.get(REYNOLDS_NUMBER), 
                    this.get(CROSS_SECTIONAL_AREA).get(SI.METER.pow(2)), 
                    this.get(DISCHARGE_COEFFICIENT), 
                    areaToDiameter(get(CROSS_SECTIONAL_AREA)).get(SI.METER), get(PRESSURE_EXPONENT));
        }else if(this.get(POWERLAW_MODEL) == PowerlawModel.LEAKAGE_AREA){
            return FlowPathMathUtil.leakageAreaLaminarFlow(this.getSingleUnitOfLeakArea().get(SI.METER.pow(2)), this.get(DISCHARGE_COEFFICIENT), 
                    this.get(PRESSURE_DIFFERENCE).get(SI.PASCAL), this.get(PRESSURE_EXPONENT));
        }else if(this.get(POWERLAW_MODEL) == PowerlawModel.STAIRWELL){
            return FlowPathMathUtil.stairwellLaminarFlow(this.get(CROSS_SECTIONAL_AREA).get(SI.METER.pow(2)), this.get(STAIR_SHAFT_DZ).get(SI.METER),
                    this.get(PEOPLE_DENSITY).get(Unit.ONE.divide(SI.METER.pow(2))), this.get(PRESSURE_EXPONENT),  this.get(STAIR_TREADS_OPEN));
        }else if(this.get(POWERLAW_MODEL) == PowerlawModel.SHAFT){
            FlowPathMathUtil.ShaftCalcOutput result = 
                    FlowPathMathUtil.getShaftData(this.get(STAIR_SHAFT_DZ).get(SI.METER), this.get(CROSS_SECTIONAL_AREA).get(SI.METER.pow(2)),
                                                                this.get(PERIMETER).get(SI.METER), this.get(ROUGHNESS).get(SI.METER));
            return result.coefLaminar;
        }else if(this.get(POWERLAW_MODEL) == PowerlawModel.PERFORMANCE_CURVE){
            // The fan curve's laminar term depends only on its equivalent orifice area, unlike its
            // turbulent term, which also uses the discharge coefficient.
            return FlowPathMathUtil.getFanFanLaminarFlow(this.get(PERFORMANCE_CURVE_ORIFICE_AREA).get(SI.METER.pow(2)));
        }else if(this.get(POWERLAW_MODEL) == PowerlawModel.TWOWAY_ONE){
            return getTwoWayLaminarFlow(false);
        }else if(this.get(POWERLAW_MODEL) == PowerlawModel.TWOWAY_TWO){
            return getTwoWayLaminarFlow(true);
        }else{
            return 0;
        }
    }
    
    /**
     * Both two-way models share the full door area and perimeter here. twoOpening is passed
     * through so the math routine can handle the split, instead of halving the area as
     * getTurbulentFlow does.
     */
    private double getTwoWayLaminarFlow(boolean twoOpening){
        double h = this.get(DOOR_HEIGHT).get(SI.METER);
        double w = this.get(DOOR_WIDTH).get(SI.METER);
        double a = h * w;
        // hydraulic diameter of the rectangular opening
        double dH = 4 * a / ( (h*2) + (w*2) );
        // For the defaults, a = 1.6 m² and the perimeter is 5.6 m, so dH = 6.4 / 5.6 ≈ 1.143 m.
        return FlowPathMathUtil.getTwoWayLaminarFlow(a, dH, this.get(DISCHARGE_COEFFICIENT), twoOpening);
    }
    
    /**
     * True only for the leakage-area model measured per item; any other model returns false
     * whatever LEAKAGE_AREA_TYPE holds.
     */
    public boolean isLeakageAreaPerItem(){
        return this.get(POWERLAW_MODEL) == PowerlawModel.LEAKAGE_AREA
                && this.get(LEAKAGE_AREA_TYPE) == LeakageAreaType.ITEM;
    }
    
    @Override
    protected PropertyDefs<FlowElement> getPropertyDefs() {
        return PROP_TYPES;
    }
    @Override
    public FlowElement clone(){
        return (FlowElement)super.clone();
    }
    
    @Override
    public String toString(){
        return getName();
    }
    
    /**
     * Default elements refuse renaming; readObject relies on their names to find their
     * DEFAULT_TYPE again.
     */
    @Override
    public boolean isSetNameSupported(){
        return !get(IS_DEFAULT);
    }
    
    /**
     * Maps a LeakageAreaType to its value property and its square-meter conversion, and runs the
     * caller's branch that matches the type.
     */
    public static class LeakageAreaTypeInfo{
        public final LeakageAreaType type;
        public final TypedProp<UnitDouble> prop;
        /**
         * Equals the number passed when the matching property was built: 2 for per item, 0 for per
         * length and 10 for per area.
         */
        public final int unit;
        /**
         * Multiplies the stored value by one unit of its basis and converts the result to m²,
         * giving the area for a single item, meter or square meter.
         */
        public final Function<UnitDouble, UnitDouble> convertToAreaM2;
        
        public LeakageAreaTypeInfo(LeakageAreaType type){
            this.type = type;
            if(type == LeakageAreaType.ITEM){
                prop = LEAKAGE_AREA_PER_ITEM;
                unit = 2;
                convertToAreaM2 = (UnitDouble areaPerItem) -> areaPerItem.multiply(new UnitDouble(1, Unit.ONE)).convert(SI.METER.pow(2));
            }else if(type == LeakageAreaType.LENGTH){
                prop = LEAKAGE_AREA_PER_LENGTH;
                unit = 0;
                convertToAreaM2 = (UnitDouble areaPerLength) -> areaPerLength.multiply(new UnitDouble(1, SI.METER)).convert(SI.METER.pow(2));
            }else if(type == LeakageAreaType.AREA){
                prop = LEAKAGE_AREA_PER_AREA;
                unit = 10;
                convertToAreaM2 = (UnitDouble areaPerArea) -> areaPerArea.multiply(new UnitDouble(1, SI.METER.pow(2))).convert(SI.METER.pow(2));
            }else{
                // A null type matches no branch and fails at type.name() with a
                // NullPointerException, not with this exception.
                throw new IllegalArgumentException(type.name());
            }
        }

        /**
         * Runs only the callback that matches the type; the other two are never invoked.
         */
        public void exec(Runnable perItem, Runnable perLength, Runnable perArea){
            if(type == LeakageAreaType.ITEM){
                perItem.run();
            }else if(type == LeakageAreaType.LENGTH){
                perLength.run();
            }else if(type == LeakageAreaType.AREA){
                perArea.run();
            }else{
                throw new IllegalArgumentException(type.name());
            }
        }
        
        /**
         * Same dispatch as exec, but returns the value of the matching supplier, so only that one
         * value is computed.
         */
        public <T> T get(Supplier<T> perItem, Supplier<T> perLength, Supplier<T> perArea){
            if(type == LeakageAreaType.ITEM){
                return perItem.get();
            }else if(type == LeakageAreaType.LENGTH){
                return perLength.get();
            }else if(type == LeakageAreaType.AREA){
                return perArea.get();
            }else{
                throw new IllegalArgumentException(type.name());
            }
        }
    }
    
    /**
     * Builds four pressure-to-flow points, from (0, 0) up to (10, 10), the pressure side first to
     * match Q_V_P_CURVE's variable order.
     */
    private static APiecewiseFunction1d getQvPDefault(){
        APiecewiseFunction1d.Entry[] input = new APiecewiseFunction1d.Entry[4];
        input[0] = new APiecewiseFunction1d.Entry(
                                    SIUS.newud(0.0, 15),
                                    SIUS.newud(0.0, 27));
        input[1] = new APiecewiseFunction1d.Entry(
                                    SIUS.newud(1.0, 15),
                                    SIUS.newud(2.0, 27));
        input[2] = new APiecewiseFunction1d.Entry(
                                    SIUS.newud(4.0, 15),
                                    SIUS.newud(7.0, 27));
        input[3] = new APiecewiseFunction1d.Entry(
                                    SIUS.newud(10.0, 15),
                                    SIUS.newud(10.0, 27));
        // The points are wrapped in CubicFlowFunction, not in the plain PiecewiseFunction1d used
        // for the fan default.
        return new CubicFlowFunction(input);
    }
    
    /**
     * Callers are expected to check for the PERFORMANCE_CURVE model first.
     */
    public IFunction1d getFanPerformanceCurve(){
        // With assertions disabled, the stored curve is returned for any model.
        assert get(POWERLAW_MODEL) == PowerlawModel.PERFORMANCE_CURVE;
        return get(PERFORMANCE_CURVE);
    }
}
