/*
 * Defines a named, serializable wind profile whose values live in a property set: a description,
 * tags, a function from wind angle to coefficient, a default flag and the curve fit used to join
 * points. The static property definitions register against PROP_TYPES, which reads and recreates
 * d_properties only during serialization. One constructor makes a built-in default profile and the
 * other a fresh user profile. isMatch compares a filtered set of properties, and readObject moves
 * names saved under older property keys onto the inherited name.
 */
package evdator.feature.windprofiles;

import java.awt.Component;
import java.io.Serializable;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.ILabeled;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.PlotData;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;

import evdator.Intl;
import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.property.Function1dProp;
import evdator.data.value.IFunction1d;
import evdator.data.value.PiecewiseFunction1d;
import evdator.feature.props.DisplayProp;
import evdator.feature.props.DisplayProps;
import evdator.feature.props.PropComparisons;
import evdator.feature.props.PropertyDefs;
import evdator.feature.props.TypedProps;
import evdator.feature.tags.Tag;
import evdator.feature.tags.TagsUtil;

//----------------------------------------------------------------------------------------------------------------------
/**
 * Holds information about a wind profile, i.e. a coefficient that varies with wind angle.
 */
public class WindProfile extends NamedMerlinObj implements Serializable, ISurrogate, IDirectDependent<EvdatorData> {
    //------------------------------------------------------------------------------------------------------------------
    static final long serialVersionUID = 1L;

    //------------------------------------------------------------------------------------------------------------------
    static public final PropertyDefs<WindProfile> PROP_TYPES =
        new PropertyDefs<>(WindProfile.class,
                           PropertyDefs.serializedOnly(obj -> ((WindProfile) obj).d_properties,
                                                       (obj) -> ((WindProfile) obj).d_properties = new PropertySet()),
                           NamedMerlinObj.PROP_TYPES)
            .attrDefaults(Object.class, (attrs) -> attrs.attrSurrogateEquals(null));

    /**
     * minPointsReq is the fewest table rows the editor accepts for each fit (2 for linear, 3 for
     * cubic, 5 for trigonometric), and prjLineType carries a numeric code alongside each fit.
     */
    static public enum CurveType implements ILabeled
    {
        LINEAR(Intl.intl("1-Linear"), Intl.intl("Linear"), 2, 1),
        CUBIC(Intl.intl("2-Cubic"), Intl.intl("Cubic Spline"), 3, 2),
        TRIG(Intl.intl("3-Trigonometric"), Intl.intl("Trigonometric"), 5, 3);

        public final String name;
        public final String desc;
        public final int minPointsReq;
        public final int prjLineType;

        CurveType(String name, String desc, int p, int type)
        {
            this.name = name;
            this.desc = desc;
            this.minPointsReq = p;
            prjLineType = type;
        }

        @Override
        public String getName()
        {
            return name;
        }

        @Override
        public String getDescription()
        {
            return desc;
        }
    }

    /**
     * Stored as plain data in the property set and registered on PROP_TYPES.
     */
    public static final DisplayProp<String> DESC =
        DisplayProps.build("WindProfile.DESC", "", Intl.intl("Description"),
            Intl.intl("Wind Profile Description")).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

    /**
     * This wraps the shared EvdatorData.DESCRIPTION so that generic description edits read and
     * write DESC.
     */
    public static final DisplayProp<String> DESCRIPTION =
        PROP_TYPES.storeDirectWrapper(EvdatorData.DESCRIPTION,DESC).attrFinish();

    public static final DisplayProp<Set<Tag>> TAGS = TagsUtil.newTagsProp(PROP_TYPES);

    public static final PlotData EMPTY_PROFILE = getEmptyProfile();

    /**
     * Built from EMPTY_PROFILE, so it must stay declared after that field: static initializers run
     * top to bottom, and an earlier use would see null.
     */
    public static final IFunction1d WIND_PROFILE_FUNCTION =
        PiecewiseFunction1d.newFunction(EMPTY_PROFILE);

    // Wind profile function which maps the wind angle to a coefficient
    public static final DisplayProp<IFunction1d> FUNC =
        DisplayProps.build("WindProfile.FUNC", IFunction1d.class, WIND_PROFILE_FUNCTION, Intl.intl("Function"),
            Intl.intl("Wind Profile Function")).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

    /**
     * True only for profiles made with the three-argument constructor; the editor disables its
     * panel for such profiles.
     */
    public static final TypedProp<Boolean> IS_DEFAULT =
        TypedProps.build("WindProfile.IS_DEFAULT", false).attrStoreAsPlainOldData(PROP_TYPES)
            .attrFinish();

    // Curve or graph type to use when deciding how to connect data points i.e. linear or cubic
    public static final DisplayProp<CurveType> GRAPH_TYPE =
        DisplayProps.build("WindProfile.GRAPH_TYPE", CurveType.class, CurveType.LINEAR, Intl.intl("Curve Fit"),
            Intl.intl("Wind Profile Curve Fit")).attrStoreAsPlainOldData(PROP_TYPES)
            .attrComparisonEditor(PropComparisons.options(CurveType.values())).attrFinish();

    /**
     * Describes the editable angle-to-coefficient table; the editor builds its table from it, and
     * the function editor takes its x and y unit types from it.
     */
    public static final Function1dProp PROP_FUNDAMENTAL =
        newFundamentalProp("WindProfile.FUNDAMENTAL", Intl.intl("Wind Profile"), Intl.intl("Description"),
            Intl.intl("Wind Profiles"), WIND_PROFILE_FUNCTION).attrFinish();

    //------------------------------------------------------------------------------------------------------------------
    private static PropertyDefs<WindProfile>.AttributeBuilder<IFunction1d, Function1dProp> newFundamentalProp(
            String name,
            String desc,
            String longDesc,
            String displayName,
            IFunction1d defFunction)
    {
        // The predefined entry ignores the component it is given and always yields the default
        // function passed in.
        Function<Component, IFunction1d> f = comp -> defFunction;
        Function1dProp.PredefFunction[] predef = {
            new Function1dProp.PredefFunction(
                Intl.intl("wind profiles"),
                Intl.intl("Load default profile..."),
                f)};
        // Angles are bounded to 0 to 360 and coefficients to -1 to 1, both unitless, and the
        // UnitDouble array pairs the corner values 0 with -1 and 360 with 1.
        Function1dProp prop = new Function1dProp(
            name,defFunction,desc,longDesc, displayName,
            new Function1dProp.Var(
                Intl.intl("Angle [deg]"), 10, UnitDoubleVR.between(0.0,360.0, Unit.ONE, true, true)),
            new Function1dProp.Var(
                Intl.intl("Coefficient"), 10, UnitDoubleVR.between(-1.0,1.0, Unit.ONE, true, true)),
            new UnitDouble[]{
                new UnitDouble(0.0,Unit.ONE), new UnitDouble(-1.0,Unit.ONE),
                new UnitDouble(360.0,Unit.ONE), new UnitDouble(1.0,Unit.ONE)},
            predef);
        // Registers the property so its value is kept as plain data in the property set.
        return PROP_TYPES.storeAsPlainOldData(prop);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Data Fields
    @SuppressWarnings("FieldCanBeLocal")
	private PropertySet d_properties = new PropertySet();

    //------------------------------------------------------------------------------------------------------------------
    public WindProfile(String name, String desc, IFunction1d func)
    {
        // Used for built-in profiles; it marks the profile as default and does not set GRAPH_TYPE,
        // so that property keeps its declared default of LINEAR.
        super(name);
        set(DESC,desc);
        set(FUNC,func);
        set(IS_DEFAULT, true);
    }

    //------------------------------------------------------------------------------------------------------------------
    public WindProfile(String name)
    {
        // Used for user profiles; it starts from the shared default function with a linear fit and
        // is not marked default.
        super(name);
        set(FUNC,WIND_PROFILE_FUNCTION);
        set(IS_DEFAULT,false);
        set(GRAPH_TYPE, CurveType.LINEAR);
    }

    //------------------------------------------------------------------------------------------------------------------
    public boolean isMatch(WindProfile other, Predicate<? super TypedProp<?>> propFilter)
    {
        // A property rejected by propFilter counts as matching, while accepted ones compare with
        // Objects.equals, so two nulls match. For example, a filter that rejects NAME makes two
        // profiles that differ only in name match.
        Predicate<TypedProp<?>> test = (prop) ->  !propFilter.test(prop) || Objects.equals(other.get(prop),get(prop));

        // TAGS is not compared, whatever the filter allows.
        return test.test(NAME) && test.test(DESC) && test.test(FUNC) && test.test(IS_DEFAULT) &&
                test.test(GRAPH_TYPE);
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    protected PropertyDefs<WindProfile> getPropertyDefs()
    {
        return PROP_TYPES;
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public WindProfile clone()
    {
        return (WindProfile) super.clone();
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public String toString()
    {
        return getName();
    }

    //------------------------------------------------------------------------------------------------------------------
    private void readObject(java.io.ObjectInputStream is)
            throws java.io.IOException, ClassNotFoundException
    {
        // Default fields are restored first so that d_properties exists before the legacy keys are
        // looked up.
        is.defaultReadObject();

        // handle recovery from old styled documents
        TypedProp<String> oldName = thunderheadeng.util.TypedProps.newProp("WindProfile.NAME", "");
        // Older documents kept the name under this key; it is moved onto the inherited name and
        // removed so it is not written again.
        if(d_properties.isDefined(oldName))
        {
            setName(d_properties.get(oldName));
            d_properties.remove(oldName);
        }

        // Checked second, so when both legacy keys are present, the name under this key wins.
        TypedProp<String> oldNameProp = thunderheadeng.util.TypedProps.newProp("NamedMerlinObj.NAME", "");
        if(d_properties.isDefined(oldNameProp))
        {
            setName(d_properties.get(oldNameProp));
            d_properties.remove(oldNameProp);
        }
    }


    //------------------------------------------------------------------------------------------------------------------
    private static PlotData getEmptyProfile() {

        // The array is flattened as angle, coefficient pairs: 0 to 0.7, 90 to -0.7, 180 to -0.4,
        // 270 to -0.7 and 360 to 0.7. The equal end values and the five quarter angles satisfy
        // every check in the editor, including the trigonometric one.
        return new PlotData( Unit.ONE, Unit.ONE, false,
                new double[]{0.0, 0.7, 90.0, -0.7, 180.0, -0.4, 270.0, -0.7, 360.0, 0.7});
    }


    @Deprecated
    // Old wind profile types and the curve types they resolve to.
    // Prev Type	   Curve Type
    // ==========   ==========
    // CURVE1		 	LINEAR
    // CURVE2		 	CUBIC
    // CURVE3			TRIG
    enum Types {

        CURVE1(CurveType.LINEAR),
        CURVE2(CurveType.CUBIC),
        CURVE3(CurveType.TRIG);


        CurveType resolveAs;

        Types(CurveType curveType) {
            this.resolveAs = curveType;
        }
    }

}
