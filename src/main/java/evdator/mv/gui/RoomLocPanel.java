package evdator.mv.gui;

import java.util.function.BiPredicate;
import java.util.function.Function;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.units.UnitPoint3D;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.geom.Geometry;
import evdator.geom.GeomUtil;
import evdator.util.MerlinProps;

/**
 * The location of a builder on a room: the typed point is moved onto the room face below or
 * above it that the filter accepts.
 */
public class RoomLocPanel<B extends MerlinProps> extends LocationPanel<B>
{
	private static final long serialVersionUID = 1L;

	/** Puts a located point into a builder. */
	public interface ILocSetter<B>
	{
		void set(B props, ISchematicRoom room, Vector3d normal, UnitPoint3D loc);
	}

	/** How far above and below the typed point a room face is looked for. */
	private static final double SEARCH_DIST = 1.0e4;

	private final ILocSetter<B> d_setLoc;
	private final Function<B, UnitPoint3D> d_getLoc;
	private final BiPredicate<? super ISchematicRoom, ? super ISchematicRoom.IComponent> d_roomFilter;

	public RoomLocPanel(ILocSetter<B> setLoc, Function<B, UnitPoint3D> getLoc,
			BiPredicate<? super ISchematicRoom, ? super ISchematicRoom.IComponent> roomFilter, Object... interestingChanges)
	{
		super(1, interestingChanges);
		d_setLoc = setLoc;
		d_getLoc = getLoc;
		d_roomFilter = roomFilter;
	}

	@Override
	protected void updateFromProps(B props)
	{
		setValue(d_getLoc.apply(props));
	}

	@Override
	protected void updateToProps(B props)
	{
		UnitPoint3D val = getValue();
		EvdatorData md = EvdatorApp.getAppData();
		// Without a typed point or a model, the props stay as they are.
		if (val == null || md == null)
			return;
		Point3d p = val.getPoint3dValue(Geometry.LENGTH_UNIT);
		GeomUtil.FindResult found;
		// The read lock is held only during the search; the setter runs after it is released.
		try (EvdatorData.ReadLock lock = md.lockRead())
		{
			// Down first, so a point typed above a floor lands on it.
			found = GeomUtil.findRoom(md, new Point3d(p.x, p.y, p.z + 1e-6), new Point3d(p.x, p.y, p.z - SEARCH_DIST), 0,
					d_roomFilter);
			// Only when nothing is found below, the search goes up from the point itself, as far
			// as SEARCH_DIST.
			if (found == null)
				found = GeomUtil.findRoom(md, p, new Point3d(p.x, p.y, p.z + SEARCH_DIST), 0, d_roomFilter);
		}
		// When no accepted face is found either way, the fields are reset from the props, so the
		// typed point is dropped.
		if (found != null)
			d_setLoc.set(props, found.room, found.faceNormal, new UnitPoint3D(found.p, Geometry.LENGTH_UNIT));
		else
			updateFromProps(props);
	}
}
