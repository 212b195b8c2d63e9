/*
 * Keeps an object's name in one string field behind two properties: STORED_NAME reads and writes
 * the raw field, while NAME is a display property whose getter, setter and undo restore all go
 * through that same field via STORED_NAME. getName and setName use the property system through
 * get(NAME) and set(NAME), whereas setStoredName changes the field directly and raises a
 * STORED_NAME change event only when the value really differs. Subclasses can build their own
 * display name property over the same stored field with buildCustomNameProp.
 */
package evdator.data;

import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;

import thunderheadeng.util.TypedProp;

import evdator.Intl;
import evdator.feature.props.DisplayProp;
import evdator.feature.props.DisplayProps;
import evdator.feature.props.PropComparisons;
import evdator.feature.props.PropertyDefs;
import evdator.feature.props.TypedProps;
import evdator.util.MerlinUtil;

public class NamedMerlinObj extends AMerlinObj implements INamedMerlinObj {
	static final long serialVersionUID = 1L;
	
	public static final PropertyDefs<NamedMerlinObj> PROP_TYPES = new PropertyDefs<>(NamedMerlinObj.class, PropertyDefs.legacy(null));
	
	public static final TypedProp<String> STORED_NAME = TypedProps.build("NamedMerlinObj.NAME", "")
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter((Function) (Function<NamedMerlinObj, String>) NamedMerlinObj::getStoredName, null)
			.attrSetter((BiConsumer) (BiConsumer<NamedMerlinObj, String>) NamedMerlinObj::setStoredName)
			.attrFinish();
	/**
	 * STORED_NAME is declared above this line, which matters because buildNameProp refers to it
	 * while this static field is being initialized.
	 */
	public static final DisplayProp<String>	NAME = (DisplayProp) buildNameProp(PROP_TYPES, ((DisplayProps.Builder) DisplayProps.build("NamedMerlinObj.DISPLAY_NAME", "", Intl.intl("Name"),"")
			.attrComparisonEditor(PropComparisons.string())).attrToProp())
			.attrFinish();
	
	/**
	 * Passes NAME as the wrapped display prop, so a subclass's defs get a name attribute that
	 * reads and writes the same d_name field.
	 */
	protected static <ObjT extends NamedMerlinObj> PropertyDefs<ObjT>.AttributeBuilder<String, DisplayProp<String>> buildCustomNameProp(PropertyDefs<ObjT> defs) {
		return buildNameProp(defs, NAME);
	}
	
	/** Convenience for creating a name prop type with STORED name to store and pass through to custom display name */
	private static <ObjT extends NamedMerlinObj> PropertyDefs<ObjT>.AttributeBuilder<String, DisplayProp<String>> buildNameProp(PropertyDefs<ObjT> defs, DisplayProp<String> nameProp) {
		
		// The getter names STORED_NAME and undo restores through STORED_NAME, so undoing a
		// display-name change goes through the raw stored property.
		return defs.storeAsWrapper(nameProp)
				.attrSetter((BiConsumer) (BiConsumer<NamedMerlinObj, String>) NamedMerlinObj::setStoredName)
				.attrGetter((Function) (Function<NamedMerlinObj, String>) NamedMerlinObj::getStoredName, STORED_NAME)
				.attrUndoPropRestore(STORED_NAME);
	}
	
	private String d_name;
	
	public NamedMerlinObj() {
		this("");
	}
	
	public NamedMerlinObj(String name) {
		d_name = name;
	}
	
	@Override
	public final String getName() {
		// Reads through the NAME property rather than d_name directly, so any property-level
		// handling applies.
		return get(NAME);
	}
	
	@Override
	public final void setName(String name) {
		set(NAME, name);
	}
	
	/** Raw stored name, backing the STORED_NAME property and wrapped by NAME */
	public final String getStoredName() {
		return d_name;
	}
	
	public final void setStoredName(String name) {
		// Equal names, including both null under Objects.equals, return early so a no-op set fires
		// no change event.
		if (Objects.equals(d_name, name))
			return;
		
		d_name = name;
		changedEvt(STORED_NAME);
	}
	
	@Override
	public String toString() {
		return super.toString() + ": " + getName();
	}
	
	@Override
	public boolean isSetNameSupported() {
		// Renaming is allowed only when MerlinUtil.isNonRoot accepts this object.
		return MerlinUtil.isNonRoot(this);
	}
	
	@Override
	protected PropertyDefs<? extends IMerlinObj> getPropertyDefs() {
		return PROP_TYPES;
	}
}
