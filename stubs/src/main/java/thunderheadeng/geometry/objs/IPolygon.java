package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Classification;
import thunderheadeng.geometry.Plane3d;

/** Planar polygon with holes: loop 0 is the outer boundary, the others are holes. */
public interface IPolygon extends IPlanarFace
{
	/** The loops, loop 0 first; the arrays are not shared with the polygon. */
	Point3d[][] getLoops();

	@Override
	AABox getBoundingBox(AABox box);

	/** Unit normal on the side from which the outer loop runs counter-clockwise (ccw true), or the
	 *  other side; zero for a degenerate polygon. */
	Vector3d getNormal(boolean ccw);

	Plane3d getPlane(boolean ccw);

	/** The plane, or null when the polygon has no area. */
	Plane3d getPlaneIfValid(boolean ccw);

	/** Where p lies against the polygon (within tol of its plane and edges). */
	Classification classify(Point3d p, double tol);

	/** p projected onto the polygon's plane. */
	Point3d project(Point3d p);
}
