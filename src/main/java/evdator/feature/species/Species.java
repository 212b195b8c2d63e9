/*
 * Defines the species domain object and the typed, displayable properties it carries. Each
 * property is declared once as a static DisplayProp registered in PROP_TYPES, and values live in
 * the instance's PropertySet. PROP_TYPES chains to the parent class's definitions, so inherited
 * properties such as the name come along. The editor, validation and tree code all read and write
 * through these constants.
 */
package evdator.feature.species;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Set;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.ILabeled;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.theUtil;

import evdator.Intl;
import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.props.DisplayProp;
import evdator.feature.props.DisplayProps;
import evdator.feature.props.PropComparisons;
import evdator.feature.props.PropertyDefs;
import evdator.feature.tags.Tag;
import evdator.feature.tags.TagsUtil;

public class Species extends NamedMerlinObj implements Serializable, ISurrogate, IDirectDependent<EvdatorData>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Decides whether a species counts as part of the air. SpeciesData checks only NON_TRACE
	 * species against the concentration rules.
	 */
	public enum TraceContaminant implements ILabeled
	{
		NON_TRACE( Intl.intl("Non-Trace"), Intl.intl("The species is considered a component of the air.")),
		TRACE( Intl.intl("Trace"), Intl.intl("The species is considered separate from the air."));

		public final String	name;
		public final String	desc;

		TraceContaminant(String name, String desc)
		{
			this.name = name;
			this.desc = desc;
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

		/**
		 * Returning the localized name lets combo boxes and text rendering show the label
		 * directly.
		 */
		@Override
		public String toString()
		{
			return name;
		}
	}

	/**
	 * The first lambda exposes d_properties and the second installs a fresh, empty PropertySet in
	 * its place. Chaining NamedMerlinObj.PROP_TYPES adds the inherited definitions to this set.
	 */
	public static final PropertyDefs<Species> PROP_TYPES =
		new PropertyDefs<>(Species.class, PropertyDefs.serializedOnly((o) -> ((Species) o).d_properties, (o) -> ((Species) o).d_properties = new PropertySet()), NamedMerlinObj.PROP_TYPES);

	public static final DisplayProp<String> DESC = DisplayProps.build("Species.DESC", "", Intl.intl("Description"), Intl.intl("Species description."))
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrFinish();

	/**
	 * Exposes DESC under the shared EvdatorData.DESCRIPTION key, so generic description handling
	 * reads and writes the same stored value.
	 */
	public static final DisplayProp<String> DESCRIPTION = PROP_TYPES
		.storeDirectWrapper(EvdatorData.DESCRIPTION, DESC)
		.attrFinish();

	/**
	 * Black is only the declared default, because both constructors set COLOR explicitly.
	 */
	public static final DisplayProp<Color> COLOR = DisplayProps.build("Species.COLOR", Color.class, Color.BLACK, Intl.intl("Color"), Intl.intl("Species color."))
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrFinish();

	/**
	 * SEARCH_COLOR has no value of its own. Its getter returns COLOR under the shared
	 * EvdatorData.SEARCH_COLOR key.
	 */
	public static final DisplayProp<Color> SEARCH_COLOR = PROP_TYPES
		.storeAsWrapper(EvdatorData.SEARCH_COLOR)
		.attrGetter( o -> o.get(COLOR), COLOR)
		.attrFinish();

	public static final DisplayProp<Set<Tag>> TAGS = TagsUtil.newTagsProp(PROP_TYPES);

	/**
	 * The default is 1 kg/kmol, which equals 1 g/mol. That is exactly the minimum the editor
	 * allows. The integer 18 also appears in PropComparisons.unitdouble(18) here and in the
	 * editor's UnitSystem.getType(18, false), so keep all three in step.
	 */
	public static final DisplayProp<UnitDouble> MOLAR_MASS = DisplayProps.build(
			"Species.MOLAR_MASS", 
			new UnitDouble(1, SI.KILOGRAM.divide(SI.KILO(SI.MOLE))), 
			Intl.intl("Molar Mass"),
			Intl.intl("Molar mass of the species."),
			18
			)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrComparisonEditor(PropComparisons.unitdouble(18))
		.attrFinish();

	/**
	 * The default is 20e-6 m²/s.
	 */
	public static final DisplayProp<UnitDouble> DIFFUSION_COEFFICIENT = DisplayProps.build(
			"Species.DIFFUSION_COEFFICIENT", 
			new UnitDouble(20.0e-6, SI.METER.pow(2).divide(SI.SECOND)), 
			Intl.intl("Diffusion Coefficient"),
			Intl.intl("Diffusion coefficient of this species used in duct segments."),
			19
			)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrFinish();

	public static final DisplayProp<UnitDouble> SPECIFIC_HEAT = DisplayProps.build(
			"Species.SPECIFIC_HEAT", 
			new UnitDouble(1000, SI.JOULE.divide(SI.KILOGRAM.multiply(SI.KELVIN))),
			Intl.intl("Specific Heat"),
			Intl.intl("Specific heat of the species."),
			20
			)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrFinish();

	public static final DisplayProp<UnitDouble> MEAN_DIAMETER = DisplayProps.build(
			"Species.MEAN_DIAMETER", 
			new UnitDouble(0, SI.METER),
			Intl.intl("Mean Diameter"),
			Intl.intl("Mean particle diameter if this is a particulate species."),
			0
			)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrFinish();

	public static final DisplayProp<UnitDouble> EFFECTIVE_DENSITY = DisplayProps.build(
			"Species.EFFECTIVE_DENSITY", 
			new UnitDouble(0, SI.KILOGRAM.divide(SI.METER.pow(3))),
			Intl.intl("Effective Density"),
			Intl.intl("Effective density if this is a particulate species."),
			22
			)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrFinish();

	public static final DisplayProp<UnitDouble> DECAY_RATE = DisplayProps.build(
			"Species.DECAY_RATE", 
			new UnitDouble(0, Unit.ONE.divide(SI.SECOND)),
			Intl.intl("Decay Rate"),
			Intl.intl("Exponential decay rate, based on half-life of a radioactive species."),
			23
			)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrFinish();

	public static final DisplayProp<UnitDouble> UVGI_SUSCEPTIBILITY_CONSTANT = DisplayProps.build(
			"Species.UVGI_SUSCEPTIBILITY_CONSTANT", 
			new UnitDouble(0, SI.METER.pow(2).divide(SI.JOULE)),
			Intl.intl("UVGI Susceptibility Constant"),
			Intl.intl("Rate used to determine UVGI filter effectiveness."),
			24
			)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrFinish();

	/**
	 * The unit is kg/kg, so the value is dimensionless. For non-trace species other than H2O,
	 * SpeciesData requires these values to sum to 1. For example, 0.79 and 0.21 pass.
	 */
	public static final DisplayProp<UnitDouble> DEFAULT_CONCENTRATION = DisplayProps.build(
			"Species.DEFAULT_CONCENTRATION", 
			new UnitDouble(0, SI.KILOGRAM.divide(SI.KILOGRAM)),
			Intl.intl("Default Concentration"),
			Intl.intl("Default initial concentration in each zone in the model."),
			25
			)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrComparisonEditor(PropComparisons.unitdouble(25))
		.attrFinish();

	/**
	 * The default is TRACE, so a new species is outside the non-trace checks until the user
	 * changes it.
	 */
	public static final DisplayProp<TraceContaminant> TRACE_CONTAMINANT = DisplayProps.build(
			"Species.TRACE_CONTAMINANT", 
			TraceContaminant.class,
			TraceContaminant.TRACE,
			Intl.intl("Trace Contaminant"),
			Intl.intl("Determines whether this species is considered a component of the air.")
			)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrComparisonEditor(PropComparisons.options(TraceContaminant.values()))
		.attrFinish();

	/**
	 * This is the per-instance value store behind the properties above. The PROP_TYPES lambdas can
	 * read it and replace it.
	 */
	private PropertySet d_properties;

	/**
	 * When no colour is given, one comes from theUtil.newRandomSatColor().
	 */
	public Species(String name)
	{
		this(name, theUtil.newRandomSatColor() );
	}

	public Species(String name, Color color)
	{
		super(name);
		this.d_properties = new PropertySet();
		
		d_properties.set(COLOR, color);
	}

	/**
	 * Only default field deserialization happens here, with no extra restoration steps.
	 */
	private void readObject(ObjectInputStream in)
		throws ClassNotFoundException, IOException
	{
		in.defaultReadObject();
	}

	@Override
	protected PropertyDefs<Species> getPropertyDefs()
	{
		return PROP_TYPES;
	}

	/**
	 * The override narrows the return type so callers get a Species without casting.
	 */
	@Override
	public Species clone()
	{
		return (Species) super.clone();
	}
}
