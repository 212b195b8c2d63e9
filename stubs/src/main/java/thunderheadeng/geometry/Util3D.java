package thunderheadeng.geometry;

import java.util.List;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/** 3-D vector helpers; they return new objects unless said otherwise. */
public final class Util3D
{
	public static final Vector3d VEC3D_XPOS = GeomConstants.VEC3D_XPOS;
	public static final Vector3d VEC3D_YPOS = GeomConstants.VEC3D_YPOS;
	public static final Vector3d VEC3D_ZPOS = GeomConstants.VEC3D_ZPOS;
	public static final Vector3d VEC3D_ZNEG = GeomConstants.VEC3D_ZNEG;

	private Util3D()
	{
	}

	public static Point3d add(Tuple3d p, Tuple3d v)
	{
		return new Point3d(p.x + v.x, p.y + v.y, p.z + v.z);
	}

	public static Point3d sub(Tuple3d p, Tuple3d v)
	{
		return new Point3d(p.x - v.x, p.y - v.y, p.z - v.z);
	}

	/** The vector from a to b. */
	public static Vector3d vector(Tuple3d a, Tuple3d b)
	{
		return new Vector3d(b.x - a.x, b.y - a.y, b.z - a.z);
	}

	public static Vector3d cross(Vector3d a, Vector3d b)
	{
		Vector3d c = new Vector3d();
		c.cross(a, b);
		return c;
	}

	public static Vector3d negate(Tuple3d v)
	{
		return new Vector3d(-v.x, -v.y, -v.z);
	}

	public static Vector3d normalize(Tuple3d v)
	{
		Vector3d n = new Vector3d(v);
		safeNormalize(n, 0);
		return n;
	}

	/** Normalizes v in place and gives its former length; a vector no longer than tol is left
	 *  alone and 0 is returned. */
	public static double safeNormalize(Vector3d v, double tol)
	{
		double len = v.length();
		if( len <= tol || len == 0 )
			return 0;
		v.scale(1.0 / len);
		return len;
	}

	public static Vector3d scale(Vector3d v, double s)
	{
		return new Vector3d(v.x * s, v.y * s, v.z * s);
	}

	public static Point3d scale(Point3d p, double s)
	{
		return new Point3d(p.x * s, p.y * s, p.z * s);
	}

	public static Point3d linePoint(Tuple3d p, Tuple3d dir, double t)
	{
		return new Point3d(p.x + t * dir.x, p.y + t * dir.y, p.z + t * dir.z);
	}

	/** Index (0, 1, 2 for x, y, z) of the axis closest to v's direction. */
	public static int getClosestAxis(Tuple3d v)
	{
		double ax = Math.abs(v.x), ay = Math.abs(v.y), az = Math.abs(v.z);
		return ax >= ay && ax >= az ? 0 : (ay >= az ? 1 : 2);
	}

	/** Signed angle (-pi..pi) that turns a onto b about axis (right hand). */
	public static double angle(Vector3d a, Vector3d b, Vector3d axis)
	{
		Vector3d n = normalize(axis);
		Vector3d c = cross(a, b);
		return Math.atan2(c.dot(n), a.dot(b));
	}

	/** Angle (0..2pi) that turns a onto b about axis (right hand). */
	public static double angle0To2PI(Vector3d a, Vector3d b, Vector3d axis)
	{
		double ang = angle(a, b, axis);
		return ang < 0 ? ang + 2 * Math.PI : ang;
	}

	/** v rotated by angle (radians, right hand) about axis. */
	public static Vector3d rotate(Vector3d v, Vector3d axis, double angle)
	{
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		m.set(new AxisAngle4d(axis, angle));
		Vector3d r = new Vector3d(v);
		m.transform(r);
		return r;
	}

	/** Tolerance for {@link #testParallel} that accepts directions up to angle (radians) apart. */
	public static double toParallelTol(double angle)
	{
		return Math.sin(angle);
	}

	/** True when a and b are parallel or opposite, within a tolerance from {@link #toParallelTol}. */
	public static boolean testParallel(Vector3d a, Vector3d b, double tol)
	{
		double la = a.length(), lb = b.length();
		if( la == 0 || lb == 0 )
			return true;
		return cross(a, b).length() <= tol * la * lb;
	}

	public static Point3d xform(Matrix4d m, Point3d p)
	{
		Point3d r = new Point3d(p);
		m.transform(r);
		return r;
	}

	public static Vector3d xform(Matrix4d m, Vector3d v)
	{
		Vector3d r = new Vector3d(v);
		m.transform(r);
		return r;
	}

	/** Newell normal of a polygon: its direction follows the counter-clockwise side, its length is
	 *  twice the area. */
	public static Vector3d newellNormal(Point3d[] pts)
	{
		Vector3d n = new Vector3d();
		for( int m = 0; m < pts.length; m++ ) {
			Point3d a = pts[m], b = pts[(m + 1) % pts.length];
			n.x += (a.y - b.y) * (a.z + b.z);
			n.y += (a.z - b.z) * (a.x + b.x);
			n.z += (a.x - b.x) * (a.y + b.y);
		}
		return n;
	}

	/** Plane of a simple polygon, or null when its area is not above tol. */
	public static Plane3d simplePolygonPlane(List<Point3d> pts, boolean ccw, double tol)
	{
		Point3d[] arr = pts.toArray(new Point3d[0]);
		Vector3d n = newellNormal(arr);
		if( n.length() * 0.5 <= tol )
			return null;
		return new Plane3d(ccw, arr);
	}
}
