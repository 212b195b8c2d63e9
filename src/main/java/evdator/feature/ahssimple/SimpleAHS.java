/*
 * Named, serializable air handling system record whose extra values live in a PropertySet
 * described by PROP_TYPES. The static typed properties declare a default-type marker, a
 * description, tags and a minimum outdoor-air flow, each stored as plain data in that set. An
 * instance counts as a default system when its default type is set, and it prints as its name.
 */
package evdator.feature.ahssimple;

import java.io.IOException;
import java.io.Serializable;
import java.util.Set;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;

import evdator.Intl;
import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.props.DisplayProp;
import evdator.feature.props.DisplayProps;
import evdator.feature.props.PropComparisons;
import evdator.feature.props.PropertyDefs;
import evdator.feature.props.TypedProps;
import evdator.feature.tags.Tag;
import evdator.feature.tags.TagsUtil;

public class SimpleAHS extends NamedMerlinObj implements Serializable, ISurrogate, IDirectDependent<EvdatorData> {

	private static final long serialVersionUID = 1L; 

	/**
	 * The serialized-only definition reads d_properties, and its second lambda assigns a new empty
	 * PropertySet. NamedMerlinObj's definitions are included so inherited properties such as the
	 * name stay covered.
	 */
	public static final PropertyDefs<SimpleAHS> PROP_TYPES = new PropertyDefs<>(SimpleAHS.class, //
			PropertyDefs.serializedOnly(
					obj -> ((SimpleAHS)obj).d_properties,
					obj -> ((SimpleAHS)obj).d_properties = new PropertySet()),
			NamedMerlinObj.PROP_TYPES
	);
	
	public static final TypedProp<SimpleAHSRoot.Default> DEFAULT_TYPE = TypedProps
			.build("SimpleAHS.DEFAULT_TYPE", SimpleAHSRoot.Default.class)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();
	
	public static final DisplayProp<String> DESC = (DisplayProp) DisplayProps
			.build("SimpleAHS.DESC", "", Intl.intl("Description"), "")
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();

	/**
	 * Exposes the shared EvdatorData.DESCRIPTION key for this class while storing the value
	 * through DESC.
	 */
	public static final DisplayProp<String> DESCRIPTION = (DisplayProp) PROP_TYPES
			.storeDirectWrapper(EvdatorData.DESCRIPTION, DESC)
			.attrFinish();
	
	public static final DisplayProp<Set<Tag>> TAGS = TagsUtil.newTagsProp(PROP_TYPES);
	
	/**
	 * Defaults to 0 kg/s, a mass flow rate. Display and comparison editing use the same unit type
	 * code, 17.
	 */
	public static final DisplayProp<UnitDouble> MINIMUM_OA_FLOW = (DisplayProp) DisplayProps
			.build("SimpleAHS.MINIMUM_OA_FLOW", new UnitDouble(0, SI.KILOGRAM.divide(SI.SECOND)), 
					Intl.intl("Minimum OA Flow"),
					Intl.intl("The minimum outdoor airflow brought into the supply of the Air Handling System."),
					17)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.unitdouble(17))
			.attrFinish();
	
	private PropertySet d_properties = new PropertySet();
	
	public SimpleAHS(String name) {
		super(name);
	}
	

	public SimpleAHS(String name, SimpleAHSRoot.Default type) {
		super(name);
		// setIfNotDefault stores the type only when it differs from the property's default value.
		d_properties.setIfNotDefault(DEFAULT_TYPE, type);
	}
	
	private void readObject(java.io.ObjectInputStream i) throws ClassNotFoundException, IOException {
		i.defaultReadObject();
	}
	

	/**
	 * True once a default type has been recorded in the property set.
	 */
	public boolean isDefault() { return get(DEFAULT_TYPE) != null; }
	
	@Override
	public String toString() {
		return getName();
	}
	
	@Override
	protected PropertyDefs<SimpleAHS> getPropertyDefs() {
		return PROP_TYPES;
	} 
	
	@Override
	public SimpleAHS clone() {
		return (SimpleAHS)super.clone();
	}

}
