package thunderheadeng.geometry.manip;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.Pair;

/**
 * An interactive handle on geometry: shown as {@link #getGeom()}, dragged with
 * {@link #begin}, {@link #modify} and {@link #end}, which give the modified geometry.
 */
public interface IHandle
{
	/** The geometry drawn for the handle. */
	IGeomNode getGeom();

	/** How picks are snapped while dragging, or null for the default. */
	Pair<SnapMode, IIsectFilter> getPickFilter();

	/** The constraint that snaps the drag, or null for none. */
	ISnapConstraint getConstraint(Point3d handleLoc);

	void begin(Point3d handleLoc, ISnapConstraint constraint);

	/** Moves the handle to newLoc; gives the modified geometry. */
	Object modify(IsectInfo constraintInfo, Point3d newLoc) throws ManipException;

	/** Ends the drag; gives the final geometry. */
	Object end();
}
