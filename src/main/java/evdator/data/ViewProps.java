/*
 * Holds per-view settings, sketch grid spacing defaulting to 0.5 metres and x-ray opacity
 * defaulting to 0.5, in a PropertySet that the property definitions serialize, with a second
 * function that installs a fresh PropertySet. reset returns every defined property to its default.
 */
package evdator.data;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;

import evdator.feature.props.PropertyDefs;
import evdator.feature.props.TypedProps;

public class ViewProps extends AMerlinObj {
	static final long serialVersionUID = 1L;
	
	public static final PropertyDefs<ViewProps> PROP_TYPES = new PropertyDefs<>(ViewProps.class, PropertyDefs.serializedOnly(
			 (obj) -> ((ViewProps) obj).d_props, (obj) -> ((ViewProps) obj).d_props = new PropertySet()));
	
	public static final TypedProp<UnitDouble> SKETCH_GRID_SPACING = TypedProps.build("ViewProps.SKETCH_GRID_SPACING", new UnitDouble(0.5, SI.METER)).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
	public static final TypedProp<Float> XRAY_OPACITY = TypedProps.build("ViewProps.XRAY_OPACITY", 0.5f).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
	
	private PropertySet d_props;
	
	private ViewProps(PropertySet props) {
		d_props = props;
	}
	
	public ViewProps() {
		this(new PropertySet());
	}
	
	@Override
	protected PropertyDefs<ViewProps> getPropertyDefs() {
		return PROP_TYPES;
	}
	
	@Override
	public ViewProps clone() {
		return (ViewProps) super.clone();
	}
	
	public void reset() {
		pauseUpdates();
		
		// Each prop is set through set(), between pauseUpdates and resumeUpdates, rather than by
		// replacing the PropertySet.
		for(TypedProp prop : PROP_TYPES.props()) {
			set(prop, prop.defVal);
		}
		
		resumeUpdates();
	}
}
