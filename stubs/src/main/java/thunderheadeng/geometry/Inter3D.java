package thunderheadeng.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** Intersections of lines and rays with planes. */
public final class Inter3D
{
	private Inter3D()
	{
	}

	/** Where the infinite line p + t*dir meets plane, or null if they are parallel within tol. */
	public static Point3d linePlaneIntersection(Point3d p, Vector3d dir, Plane3d plane, double tol)
	{
		double t = lineParam(p, dir, plane, tol);
		return Double.isNaN(t) ? null : Util3D.linePoint(p, dir, t);
	}

	/** Where the ray p + t*dir, t >= 0, meets plane, or null. */
	public static Point3d rayPlaneIntersection(Point3d p, Vector3d dir, Plane3d plane, double tol)
	{
		double t = lineParam(p, dir, plane, tol);
		return Double.isNaN(t) || t < -tol ? null : Util3D.linePoint(p, dir, Math.max(t, 0));
	}

	/** The parameter t where p + t*dir meets plane, NaN if parallel within tol. */
	public static double lineParam(Point3d p, Vector3d dir, Plane3d plane, double tol)
	{
		Vector3d n = plane.getNormal();
		double denom = n.dot(dir);
		if( Math.abs(denom) <= tol * Math.max(dir.length(), 1e-300) )
			return Double.NaN;
		return -plane.distance(p) / denom;
	}
}
