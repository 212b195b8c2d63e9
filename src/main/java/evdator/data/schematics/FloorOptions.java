/*
 * Holds settings for floor behaviour as typed properties stored in a PropertySet, with each
 * TypedProp supplying its key and default. readObject converts files that still carry the legacy
 * d_props map: each registered property is copied from the map into a new PropertySet, falling
 * back to its default, and the map is then dropped. reset writes every registered property back to
 * its default.
 */
package evdator.data.schematics;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Map;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;

import evdator.data.AMerlinObj;
import evdator.feature.props.PropertyDefs;
import evdator.feature.props.TypedProps;

/**
 * Options related to the behavior of a Floor.
 */
public class FloorOptions extends AMerlinObj implements Serializable {
    static final long serialVersionUID = 1L;

    /**
     * The first lambda returns d_properties and the second replaces it with an empty PropertySet.
     */
    public static final PropertyDefs<FloorOptions> PROP_TYPES = new PropertyDefs<>(FloorOptions.class,
            PropertyDefs.serializedOnly(obj -> ((FloorOptions) obj).d_properties,
            obj -> ((FloorOptions) obj).d_properties = new PropertySet()));

    /** Allow us to load older model files. */
    @Deprecated
    private Map<Object,Object> d_props;

    /** The map of object assigned values to properties. */
    private IPropertySet d_properties = new PropertySet();

    /** @serial Compatibility constant. */
    private static final int AUTO_SELECT_FLOOR_KEY = 0;
    /**
     * Each integer key is also the lookup key in the legacy map, so it must match the keys used in
     * older files.
     */
    public static final TypedProp<Boolean> AUTO_SELECT_FLOOR = TypedProps.build(AUTO_SELECT_FLOOR_KEY, true)
        .attrStoreAsPlainOldData(PROP_TYPES)
        .attrFinish();

    /** @serial Compatibility constant. */
    private static final int AUTO_CREATE_FLOOR_KEY = 3;
    public static final TypedProp<Boolean> AUTO_CREATE_FLOOR = TypedProps.build(AUTO_CREATE_FLOOR_KEY, true)
        .attrStoreAsPlainOldData(PROP_TYPES)
        .attrFinish();

    /** @serial Compatibility constant. */
    private static final int MIN_AUTO_FLOOR_DIST_KEY = 4;
    public static final TypedProp<UnitDouble> MIN_AUTO_FLOOR_DIST = TypedProps.build(MIN_AUTO_FLOOR_DIST_KEY,
            new UnitDouble(3, SI.METER))
        .attrStoreAsPlainOldData(PROP_TYPES)
        .attrFinish();

    /** @serial Compatibility constant. */
    private static final int SHOW_LOWER_FLOOR_KEY = 1165042575;
    public static final TypedProp<Boolean> SHOW_LOWER_FLOOR = TypedProps.build(SHOW_LOWER_FLOOR_KEY, true)
        .attrStoreAsPlainOldData(PROP_TYPES)
        .attrFinish();

    /** @serial Compatibility constant. */
    private static final int LIMIT_SELECTION_TO_ACTIVE_KEY = 133732979;
    public static final TypedProp<Boolean> LIMIT_SELECTION_TO_ACTIVE = TypedProps.build(LIMIT_SELECTION_TO_ACTIVE_KEY, false)
        .attrStoreAsPlainOldData(PROP_TYPES)
        .attrFinish();


    @SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// d_props is non-null only when the stream carried the legacy field.
		if (this.d_props != null) {
			this.d_properties = new PropertySet();
			for(TypedProp tp : PROP_TYPES.props()) {
				this.setToPropertySet(tp, d_props.getOrDefault(tp.key, tp.defVal));
			}

			// Cleared so the converted values live only in d_properties and the old map is not
			// written out again.
			this.d_props = null;
		}
	}

    /** Used to reset it to a reasonable state.  */
    public void reset() {
        pauseUpdates();
        // Every property in PROP_TYPES, not only the ones set so far, is returned to its default.
        for(TypedProp tk : PROP_TYPES.props())
            set(tk, tk.defVal);
        resumeUpdates();
    }

    protected PropertyDefs<FloorOptions> getPropertyDefs() {
        return PROP_TYPES;
    }

    public FloorOptions clone() {
        return (FloorOptions) super.clone();
    }
}
