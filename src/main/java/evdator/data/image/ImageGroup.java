/*
 * The group of background images holds raster images and nested geometry composites. It always
 * shows the localized name "Background Images" in place of the empty name passed to its super
 * constructor.
 */
package evdator.data.image;

import java.util.function.Predicate;

import thunderheadeng.util.TypeFilter;

import evdator.Intl;
import evdator.data.GeomComposite;
import evdator.data.IMerlinObj;
import evdator.feature.props.DisplayProp;
import evdator.feature.props.PropertyDefs;

public class ImageGroup extends GeomComposite<RasterImage> {
	public static final long serialVersionUID_old = -4652532199843815353L;
	public static final long serialVersionUID = 9212342643049677319L;

	// Static Property System
	public static final PropertyDefs<ImageGroup> PROP_TYPES = new PropertyDefs<>(ImageGroup.class, PropertyDefs.none(), GeomComposite.PROP_TYPES);

	/** Fixed display name for the group. */
	public static final DisplayProp<String> NAME =
		buildCustomNameProp(PROP_TYPES)
			.<String>attrGetter(me -> Intl.intl("Background Images"), null)
			.attrFinish();

	public ImageGroup() {
		super("");
	}

	/**
	 * GeomComposite is accepted alongside RasterImage so that image subgroups can nest.
	 */
	private static final Predicate<IMerlinObj> s_filter = new TypeFilter(RasterImage.class, GeomComposite.class);
	@Override public Predicate<IMerlinObj> getFilter() { return s_filter; }

	/**
	 * Returning this class's definitions makes the fixed NAME getter take effect.
	 */
	@Override
	protected PropertyDefs<? extends GeomComposite> getPropertyDefs() { return PROP_TYPES; }
}
