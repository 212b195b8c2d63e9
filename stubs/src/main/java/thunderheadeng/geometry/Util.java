package thunderheadeng.geometry;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

/** Matrix helpers: plane frames and scale, rotation and translation matrices. */
public final class Util
{
	private Util()
	{
	}

	public static double clampT(double t, double min, double max)
	{
		return t < min ? min : (t > max ? max : t);
	}

	/**
	 * Frame of plane: local z is the plane normal, the local origin is the plane point nearest the
	 * world origin, local x follows world x as far as the plane allows. For the plane z = c this is
	 * a plain translation by c.
	 */
	public static Matrix4d getLocalToWorldXform(Plane3d plane)
	{
		Vector3d n = plane.getNormal();
		Vector3d u = Math.abs(n.x) < 0.9 ? new Vector3d(1, 0, 0) : new Vector3d(0, 1, 0);
		Vector3d x = new Vector3d(n);
		x.scale(-u.dot(n));
		x.add(u);
		x.normalize();
		Vector3d y = new Vector3d();
		y.cross(n, x);
		Vector3d o = new Vector3d(plane.getPoint());
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		m.setColumn(0, x.x, x.y, x.z, 0);
		m.setColumn(1, y.x, y.y, y.z, 0);
		m.setColumn(2, n.x, n.y, n.z, 0);
		m.setColumn(3, o.x, o.y, o.z, 1);
		return m;
	}

	public static Matrix4d getWorldToLocalXform(Plane3d plane)
	{
		Matrix4d m = getLocalToWorldXform(plane);
		m.invert();
		return m;
	}

	/** Rotation by angle (radians, right hand) about the axis (x, y, z) through the origin. */
	public static Matrix4d rotMat(double x, double y, double z, double angle)
	{
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		if( x != 0 || y != 0 || z != 0 )
			m.set(new AxisAngle4d(x, y, z, angle));
		return m;
	}

	public static Matrix4d scaleMat(double sx, double sy, double sz)
	{
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		m.m00 = sx;
		m.m11 = sy;
		m.m22 = sz;
		return m;
	}

	public static Matrix4d translateMat(double x, double y, double z)
	{
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		m.setTranslation(new Vector3d(x, y, z));
		return m;
	}
}
