/*
 * Abstract base for drawn schematic components, holding enabled, visibility, color, opacity and
 * tag state. Each setter compares the new value with the stored one and calls changedEvt only when
 * it differs, so listeners hear real changes alone. The static property definitions registered in
 * PROP_TYPES bind these getters and setters to named properties, and derived properties such as
 * VISIBILITY and SEARCH_COLOR name the properties their values depend on.
 */
package evdator.data.schematics.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.theUtil;

import evdator.data.AMerlinObj;
import evdator.data.IOpacity;
import evdator.data.NamedMerlinObj;
import evdator.data.Opacity;
import evdator.data.EvdatorData;
import evdator.feature.props.DisplayProp;
import evdator.feature.props.PropertyDefs;
import evdator.feature.props.TypedProps;
import evdator.feature.tags.Tag;
import evdator.feature.tags.TagsUtil;

/**
 * Base class for features of the model that are explicitly drawn and have
 * their own geometry-based properties.
 *
 */
public abstract class ASchematicComp extends NamedMerlinObj implements
		ISchematicComp, Serializable, Cloneable, ISurrogate,
		IDirectDependent<EvdatorData> {

	static final long           serialVersionUID = 1L;

	/**
	 * Chained to NamedMerlinObj.PROP_TYPES; getPropertyDefs returns this table for every instance
	 * of this class.
	 */
	public static final PropertyDefs<ASchematicComp> PROP_TYPES = new PropertyDefs<>(
			ASchematicComp.class, NamedMerlinObj.PROP_TYPES,null);
	
	public static final DisplayProp<Boolean> ENABLED = 
			PROP_TYPES.storeAsPlainOldData(EvdatorData.ENABLED)
			.attrGetter(ASchematicComp::isEnabled, null)
			.attrSetter(ASchematicComp::setEnabled)
			.attrSurrogateEquals(null)
			.attrFinish();

	public static final TypedProp<Boolean> STORED_VISIBILITY = TypedProps
		.build("ASchematicComp.VISIBILITY", true)
		.attrMarkers(EvdatorData.VISIBILITY_MARKER)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrGetter(ASchematicComp::getStoredVisibility, null)
		.attrSetter(ASchematicComp::setStoredVisibility)
		.attrSurrogateEquals(null)
		.attrFinish();
	
	/**
	 * Its value comes from isVisible, which depends on ENABLED and STORED_VISIBILITY. Undo
	 * restores STORED_VISIBILITY rather than the combined value, so undo never flips the enabled
	 * flag.
	 */
	public static final DisplayProp<Boolean> VISIBILITY = PROP_TYPES
			.storeAsWrapper(EvdatorData.VISIBILITY)
			.attrGetter(ASchematicComp::isVisible, ENABLED, STORED_VISIBILITY)
			.attrSetter(ASchematicComp::setVisible)
			.attrUndoPropRestore(STORED_VISIBILITY)
			.attrFinish();
	
	public static final DisplayProp<Set<Tag>> TAGS = PROP_TYPES
			.storeAsPlainOldData(EvdatorData.TAGS)
			.attrGetter(ASchematicComp::getTags, null)
			.attrSetter(ASchematicComp::setTags)
			.attrDependency(prop -> TagsUtil.newTagCallback())
			.attrFinish();
	
	public static final DisplayProp<Color> COLOR = PROP_TYPES
			.storeAsPlainOldData(EvdatorData.COLOR)
			.attrGetter(ASchematicComp::getColor, null)
			.attrSetter(ASchematicComp::setColor)
			.attrFinish();
	
	/**
	 * Read-only view of the same color as COLOR, listing COLOR as its dependency.
	 */
	public static final DisplayProp<Color> SEARCH_COLOR = PROP_TYPES
			.storeAsWrapper(EvdatorData.SEARCH_COLOR)
			.attrGetter(ASchematicComp::getColor, COLOR)
			.attrFinish();
	
	public static final DisplayProp<IOpacity> OPACITY = PROP_TYPES
			.storeAsPlainOldData(EvdatorData.OPACITY)
			.attrGetter(ASchematicComp::getOpacityProp, null)
			.attrSetter(ASchematicComp::setOpacityProp)
			.attrSurrogateEquals(null)
			.attrFinish();

	private boolean             d_visible      = true;
	private boolean             d_enabled      = true;
	private Color               d_color        = null;
	/** Transparency (1 - opacity).  Set through getOpacity, setOpacity. */
	private float               d_transparency = 0;
	/**
	 * Starts as an empty set rather than null, so getTags can always wrap it.
	 */
	private Set<Tag> d_tags         = Collections.emptySet();

	public ASchematicComp(String name) {
		super(name);
	}

	private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		// Field initializers do not run during deserialization, so this sets the default first. A
		// stream lacking the field leaves the component enabled, while a stream holding it is
		// overwritten by defaultReadObject.
		d_enabled = true;
		in.defaultReadObject();
		// Keeps the non-null rule for tags after reading a stream that held none.
		if (d_tags == null)
			d_tags = Collections.emptySet();
	}

	@Override
	public Collection<Pair<ISchematicComp, ConflictType>> getConflicts() {
		// No conflicts by default; subclasses that detect conflicts such as LEVEL_MISMATCH_Z
		// override this.
		return Collections.emptyList();
	}

	@Override
	public Color getColor() {
		return d_color;
	}

	@Override
	public void setColor(Color color) {
		if (!Objects.equals(d_color, color)) {
			d_color = color;
			changedEvt(COLOR);
		}
	}

	@Override
	public void setOpacity(float opacity) {
		// Opacity is stored as its complement, for example 0.7 opaque stores 0.3. The zero default
		// therefore means fully opaque.
		float trans = 1f - opacity;
		if (theUtil.eq(trans, d_transparency, 0.))
			return;
		d_transparency = trans;
		changedEvt(OPACITY);
	}
	
	public IOpacity getOpacityProp() {
		// Builds a new wrapper on each call, so the OPACITY property always reflects the current
		// transparency.
		return new Opacity(getOpacity());
	}
	
	public void setOpacityProp(IOpacity opacity) {
		setOpacity(opacity.getValue());
	}

	@Override
	public float getOpacity() {
		return 1f - d_transparency;
	}
	
	@Override
	public boolean isEnabled() {
		return d_enabled;
	}

	/**
	 * Enables or disables this component without removing it from the model;
	 * fires an enabled change on the general and topology channels.
	 */
	public void setEnabled(boolean enabled) {
		if (enabled != d_enabled) {
			d_enabled = enabled;
			changedEvt(EvdatorData.ENABLED, EventChannel.EVT_GENERAL,
					EvdatorData.TOPOLOGY);
		}
	}

	public Set<Tag> getTags() {
		// Callers get a read-only view, while setTags keeps the set it is given.
		return Collections.unmodifiableSet(d_tags);
	}

	public void setTags(Set<Tag> tags) {
		if (Objects.equals(d_tags, tags))
			return;
		d_tags = tags;
		changedEvt(TAGS);
	}
	
	protected final boolean getStoredVisibility() {return d_visible;}
	protected final void setStoredVisibility(boolean visible) {
		if (d_visible == visible)
			return;
		d_visible = visible;
		changedEvt(STORED_VISIBILITY);
	}

	@Override
	public void setVisible(boolean visible) {
		set(STORED_VISIBILITY, visible);
	}
	
	@Override
	public boolean isVisible() {
		// Disabling hides the component without touching the stored flag, so enabling it again
		// brings back its earlier visibility.
		return d_visible && d_enabled;
	}

	public Collection<AMerlinObj> getConnObjectsForEnable(
			EvdatorData md) {
		// Empty by default; subclasses override it to list objects tied to this one when it is
		// enabled.
		return Collections.emptyList();
	}

	@Override
	protected PropertyDefs<? extends ASchematicComp> getPropertyDefs() {
		return PROP_TYPES;
	}
	
	@Override
	public ASchematicComp clone() {
		return (ASchematicComp) super.clone();
	}

	
}
