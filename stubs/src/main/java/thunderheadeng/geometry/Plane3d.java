package thunderheadeng.geometry;

import java.io.Serializable;
import java.util.Objects;

import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/** Plane n.p + d = 0 with a unit normal n. A plane built from degenerate input has a zero normal. */
public class Plane3d implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final Vector3d d_normal;
	private final double d_d;

	/** Plane through p with the given normal. */
	public Plane3d(Vector3d normal, Point3d p)
	{
		d_normal = new Vector3d(normal);
		double len = d_normal.length();
		if( len > 0 )
			d_normal.scale(1.0 / len);
		d_d = -d_normal.dot(new Vector3d(p));
	}

	/** Plane a*x + b*y + c*z + d = 0. */
	public Plane3d(double a, double b, double c, double d)
	{
		double len = Math.sqrt(a * a + b * b + c * c);
		if( len > 0 ) {
			d_normal = new Vector3d(a / len, b / len, c / len);
			d_d = d / len;
		}
		else {
			d_normal = new Vector3d();
			d_d = d;
		}
	}

	/** Plane of a polygon (Newell's method); the normal faces the side from which the points run
	 *  counter-clockwise when ccw is true, the other side otherwise. */
	public Plane3d(boolean ccw, Point3d... points)
	{
		Vector3d n = Util3D.newellNormal(points);
		Point3d c = new Point3d();
		for( Point3d p : points )
			c.add(p);
		if( points.length > 0 )
			c.scale(1.0 / points.length);
		double len = n.length();
		if( len > 0 )
			n.scale((ccw ? 1.0 : -1.0) / len);
		d_normal = n;
		d_d = -n.dot(new Vector3d(c));
	}

	public Vector3d getNormal()
	{
		return new Vector3d(d_normal);
	}

	public double getD()
	{
		return d_d;
	}

	/** False when built from degenerate input (no normal). */
	public boolean isValid()
	{
		return d_normal.lengthSquared() > 0.5;
	}

	/** The point of the plane closest to the origin. */
	public Point3d getPoint()
	{
		return new Point3d(-d_d * d_normal.x, -d_d * d_normal.y, -d_d * d_normal.z);
	}

	/** Signed distance of p (positive on the normal's side). */
	public double distance(Tuple3d p)
	{
		return d_normal.x * p.x + d_normal.y * p.y + d_normal.z * p.z + d_d;
	}

	public Point3d projectOntoPlane(Tuple3d p)
	{
		double dist = distance(p);
		return new Point3d(p.x - dist * d_normal.x, p.y - dist * d_normal.y, p.z - dist * d_normal.z);
	}

	public Plane3d flip()
	{
		return new Plane3d(-d_normal.x, -d_normal.y, -d_normal.z, -d_d);
	}

	/** This plane moved by xform. The normal moves by the cofactor matrix (the inverse transpose
	 *  times the determinant), which a flattening matrix has too: a plane it folds into a line has
	 *  no normal. */
	public Plane3d transformBy(Matrix4d xform)
	{
		Point3d p = getPoint();
		xform.transform(p);
		Matrix3d rot = new Matrix3d();
		xform.getRotationScale(rot);
		Vector3d[] cols = { new Vector3d(), new Vector3d(), new Vector3d() };
		for( int m = 0; m < 3; m++ )
			rot.getColumn(m, cols[m]);
		Vector3d n = new Vector3d(), c = new Vector3d();
		double[] w = { d_normal.x, d_normal.y, d_normal.z };
		for( int m = 0; m < 3; m++ ) {
			c.cross(cols[(m + 1) % 3], cols[(m + 2) % 3]);
			n.scaleAdd(w[m], c, n);
		}
		if( rot.determinant() < 0 )
			n.negate();
		return new Plane3d(n, p);
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof Plane3d p && p.d_normal.equals(d_normal) && p.d_d == d_d;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(d_normal, d_d);
	}

	@Override
	public String toString()
	{
		return "Plane3d[" + d_normal + ", " + d_d + "]";
	}
}
