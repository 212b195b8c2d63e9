/*
 * Holds one contaminant source/sink element as a named data object whose settings live in a
 * property set. The static DisplayProp fields register every setting (description, color, tags,
 * species, model, rate unit and four rates) against PROP_TYPES, which serializes only d_properties
 * and chains the inherited NamedMerlinObj definitions. Constructors set the species and color
 * after the name. On deserialization, readObject first restores the property set and then moves
 * rates from older files, where volume rates were stored under the keys now used for mass rates.
 */
package evdator.feature.sourcesink;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Set;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.ILabeled;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.theUtil;

import evdator.Intl;
import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.props.DisplayProp;
import evdator.feature.props.DisplayProps;
import evdator.feature.props.PropComparisons;
import evdator.feature.props.PropertyDefs;
import evdator.feature.props.TypedProps;
import evdator.feature.species.Species;
import evdator.feature.species.SpeciesData;
import evdator.feature.tags.Tag;
import evdator.feature.tags.TagsUtil;
import evdator.io.EvdatorIO;
import evdator.io.EvdatorOIS;
import evdator.util.Dependencies;

@SuppressWarnings("serial")
public class SourceSinkElement extends NamedMerlinObj implements Serializable, ISurrogate, IDirectDependent<EvdatorData> {
	
	/**
	 * Generation model choices; name serves as the label through getName and toString, desc as the
	 * tooltip-style description, and type carries a short code string alongside.
	 */
	public static enum SourceSinkModel implements ILabeled {
		
		CONSTANT_COEFFICIENT(
				Intl.intl("Constant Coefficient"),
				Intl.intl("Contaminant generation and removal rates are constant."), 
				"ccf");
		
		public final String name;
		public final String desc;
		public final String type;
		
		private SourceSinkModel(String name, String desc, String type) {
			this.name = name;
			this.desc = desc;
			this.type = type;
		}
		
		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getDescription() {
			return desc;
		}
		
		@Override
		public String toString() {
			return name;
		}
	}
	
	/**
	 * Chooses which pair of rate properties applies; defaultUnit is the SI unit for that kind,
	 * kg/s for MASS_RATE and m³/s for VOLUME_RATE.
	 */
	public static enum GenRateUnit implements ILabeled {
		
		MASS_RATE(
				Intl.intl("Mass"),
				Intl.intl("Rates by unit mass per unit time."),
				SI.KILOGRAM.divide(SI.SECOND)),
		VOLUME_RATE(
				Intl.intl("Volume"),
				Intl.intl("Rates by unit volume per unit time.\nDepends on Species Molar Mass.\nNOTE: For simulation, this rate will be converted\nto a Mass rate at standard temperature and pressure."),
				SI.METER.pow(3).divide(SI.SECOND));	
		
		public final String name;
		public final String desc;
		public final Unit defaultUnit;
		
		private GenRateUnit(String name, String desc, Unit defaultUnit) {
			this.name = name;
			this.desc = desc;
			this.defaultUnit = defaultUnit;
		}
		
		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getDescription() {
			return desc;
		}
		
		@Override
		public String toString() {
			return name;
		}
		
	}

	private static final long serialVersionUID = 1L;
	
//	---------- Properties -----------------------------------------------------
	
	private PropertySet d_properties = new PropertySet();
	
	/**
	 * Registers d_properties through a getter and a lambda that installs a new empty PropertySet,
	 * and chains NamedMerlinObj.PROP_TYPES so inherited properties such as the name are part of
	 * the same definitions.
	 */
	public static final PropertyDefs<SourceSinkElement> PROP_TYPES = new PropertyDefs<>(
			SourceSinkElement.class,
			PropertyDefs.serializedOnly(
					elem -> elem.d_properties,
					elem -> elem.d_properties = new PropertySet()),
			NamedMerlinObj.PROP_TYPES);
	
	/**
	 * Plain string stored in d_properties, empty by default.
	 */
	public static final DisplayProp<String> DESC = DisplayProps
			.build(
					"SourceSinkElement.DESC", 
					"", 
					Intl.intl("Description"),
					Intl.intl("Source/Sink element description.")
					)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();
	
	/**
	 * Exposes DESC under the shared description key so generic views of EvdatorData read and write
	 * the same value.
	 */
	public static final DisplayProp<String> DESCRIPTION = PROP_TYPES.storeDirectWrapper(
			EvdatorData.DESCRIPTION, 
			DESC).attrFinish();
	
	/**
	 * Black is only the property default; both constructors set a color, the two-argument one a
	 * random saturated color.
	 */
	public static final DisplayProp<Color> COLOR = DisplayProps
			.build(
					"SourceSinkElement.COLOR",
					Color.class,
					Color.BLACK,
					Intl.intl("Color"),
					Intl.intl("Source/Sink element color.")
					)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();
	
	/**
	 * Stores nothing of its own: the getter returns the element's COLOR, so search highlighting
	 * follows the element color.
	 */
	public static final DisplayProp<Color> SEARCH_COLOR = PROP_TYPES
			.storeAsWrapper(EvdatorData.SEARCH_COLOR)
			.attrGetter(elem -> elem.get(COLOR), COLOR)
			.attrFinish();
	
	public static final DisplayProp<Set<Tag>> TAGS = TagsUtil.newTagsProp(PROP_TYPES);
	
	public static final DisplayProp<Species> SPECIES = DisplayProps
			.build(
					"SourceSinkElement.Species",
					Species.class,
					null,
					Intl.intl("Species"),
					Intl.intl("Species of contaminant to add or remove.")
					)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrDependency(prop -> Dependencies.newDependencyAsValue(prop, DLink.STRONG, Species.class, Predicates.alwaysTrue()))
			.attrComparisonEditor(PropComparisons.singleObj(
					PropComparisons.getFeatureSrc(SpeciesData.GUID, Intl.intl("<none>"))))
			.attrFinish();
	
	/**
	 * Only CONSTANT_COEFFICIENT exists, so the options editor offers a single choice.
	 */
	public static final DisplayProp<SourceSinkModel> MODEL = DisplayProps
			.build(
					"SourceSinkElement.MODEL",
					SourceSinkModel.class,
					SourceSinkModel.CONSTANT_COEFFICIENT,
					Intl.intl("Model"),
					Intl.intl("Source/Sink generation model.")
					)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.options(SourceSinkModel.values()))
			.attrFinish();
	
	/**
	 * Selects whether the mass pair or the volume pair of rates applies; defaults to mass.
	 */
	public static final DisplayProp<GenRateUnit> GEN_RATE_UNIT = DisplayProps
			.build(
					"SourceSinkElement.GEN_RATE_UNIT",
					GenRateUnit.class,
					GenRateUnit.MASS_RATE,
					Intl.intl("Rate Units"),
					Intl.intl("Units to use for specifying generation and removal rates.")
					)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.options(GenRateUnit.values()))
			.attrFinish();
	
	/**
	 * Uses the key "SourceSinkElement.GENERATION_RATE", the same key readObject reads as a legacy
	 * volume rate in older files.
	 */
	public static final DisplayProp<UnitDouble> GENERATION_RATE_MASS = DisplayProps
			.build(
					"SourceSinkElement.GENERATION_RATE",
					new UnitDouble(0, SI.KILOGRAM.divide(SI.SECOND)),
					Intl.intl("Generation Mass Rate"),
					Intl.intl("Rate at which contaminant is added."),
					26)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.unitdouble(26))
			.attrFinish();
	
	public static final DisplayProp<UnitDouble> REMOVAL_RATE_MASS = DisplayProps
			.build(
					"SourceSinkElement.REMOVAL_RATE",
					new UnitDouble(0, SI.KILOGRAM.divide(SI.SECOND)),
					Intl.intl("Removal Mass Rate"),
					Intl.intl("Rate at which contaminant is removed."),
					26)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.unitdouble(26))
			.attrFinish();

	/**
	 * Volume rates use their own keys, so they no longer collide with the mass-rate keys.
	 */
	public static final DisplayProp<UnitDouble> GENERATION_RATE_VOLUME = DisplayProps
			.build(
					"SourceSinkElement.GENERATION_RATE_VOLUME",
					new UnitDouble(0, SI.METER.pow(3).divide(SI.SECOND)),
					Intl.intl("Generation Volume Rate"),
					Intl.intl("Rate at which contaminant is added."),
					27)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.unitdouble(27))
			.attrFinish();
	
	public static final DisplayProp<UnitDouble> REMOVAL_RATE_VOLUME = DisplayProps
			.build(
					"SourceSinkElement.REMOVAL_RATE_VOLUME",
					new UnitDouble(0, SI.METER.pow(3).divide(SI.SECOND)),
					Intl.intl("Removal Volume Rate"),
					Intl.intl("Rate at which contaminant is removed."),
					27)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.unitdouble(27))
			.attrFinish();
	
	/**
	 * Lets the inherited property machinery find this class's definitions.
	 */
	@Override
	protected PropertyDefs<SourceSinkElement> getPropertyDefs() {
		return PROP_TYPES;
	}
	
//	---------- Init -----------------------------------------------------------
	
	public SourceSinkElement(String name, Species species) {
		// Picks a random saturated color so new elements are visually distinct.
		this(name, species, theUtil.newRandomSatColor());
	}
	
	/**
	 * super(name) must run first so the property set exists before SPECIES and COLOR are stored.
	 */
	public SourceSinkElement(String name, Species species, Color color) {
		super(name);
		
		set(SPECIES, species);
		set(COLOR, color);
	}
	
	private void readObject(ObjectInputStream is) throws ClassNotFoundException, IOException {
		// Must come first: the migration below reads values from the restored d_properties.
		is.defaultReadObject();
		
		// Older files kept volume rates under the keys now used for mass rates.
		if (EvdatorOIS.isPrior(is, EvdatorIO.Version.VER_215)) {
			// Reads the same key as GENERATION_RATE_MASS but with an m³/s default, so the stored
			// value is taken as a volume rate.
			final TypedProp<UnitDouble> GENERATION_RATE_LEGACY_VOL = TypedProps
					.build("SourceSinkElement.GENERATION_RATE",
							new UnitDouble(0, SI.METER.pow(3).divide(SI.SECOND)))
					.attrToProp();
			final TypedProp<UnitDouble> REMOVAL_RATE_LEGACY_VOL = TypedProps
					.build("SourceSinkElement.REMOVAL_RATE",
							new UnitDouble(0, SI.METER.pow(3).divide(SI.SECOND)))
					.attrToProp();

			// Only elements whose unit selector was VOLUME_RATE are moved; mass-unit elements
			// already hold mass rates under these keys. Example: a generation rate of 0.5 m³/s
			// under "SourceSinkElement.GENERATION_RATE" becomes GENERATION_RATE_VOLUME = 0.5 m³/s
			// and GENERATION_RATE_MASS becomes 0 kg/s.
			if (d_properties.get(GEN_RATE_UNIT) == GenRateUnit.VOLUME_RATE) {
				d_properties.set(
						GENERATION_RATE_VOLUME,
						d_properties.get(GENERATION_RATE_LEGACY_VOL));
				d_properties.set(
						REMOVAL_RATE_VOLUME,
						d_properties.get(REMOVAL_RATE_LEGACY_VOL));
				// Resetting the mass rates stops the moved volume values from also being read as
				// kg/s through the shared keys.
				d_properties.set(
						GENERATION_RATE_MASS,
						GENERATION_RATE_MASS.defVal);
				d_properties.set(
						REMOVAL_RATE_MASS,
						REMOVAL_RATE_MASS.defVal);
			}
		}
	}
	
//	---------- Overrides ------------------------------------------------------
	
	@Override
	public String toString() {
		// The element's name is its text in lists and trees.
		return getName();
	}
	
	@Override
	public SourceSinkElement clone() {
		// Narrows the inherited clone result to this type for callers.
		return (SourceSinkElement)super.clone();
	}

}
