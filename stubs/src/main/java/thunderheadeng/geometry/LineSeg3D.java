package thunderheadeng.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

/** Straight 3-D segment from p1 (t=0) to p2 (t=1). */
public class LineSeg3D implements IParametric3D
{
	private static final long serialVersionUID = 1L;

	public final Point3d p1;
	public final Point3d p2;

	public LineSeg3D(Point3d p1, Point3d p2)
	{
		this.p1 = p1;
		this.p2 = p2;
	}

	@Override
	public Point3d get(double t)
	{
		return new Point3d(p1.x + t * (p2.x - p1.x), p1.y + t * (p2.y - p1.y), p1.z + t * (p2.z - p1.z));
	}

	@Override
	public boolean isLinear()
	{
		return true;
	}

	@Override
	public double length()
	{
		return p1.distance(p2);
	}

	@Override
	public LineSeg3D transform(Matrix4d xform)
	{
		Point3d a = new Point3d(p1), b = new Point3d(p2);
		xform.transform(a);
		xform.transform(b);
		return new LineSeg3D(a, b);
	}

	@Override
	public LineSeg3D reverse()
	{
		return new LineSeg3D(p2, p1);
	}

	@Override
	public LineSeg2D projectToPlane(Plane3d plane, Matrix4d wlXform)
	{
		Point3d a = new Point3d(p1), b = new Point3d(p2);
		wlXform.transform(a);
		wlXform.transform(b);
		return new LineSeg2D(new Point2d(a.x, a.y), new Point2d(b.x, b.y));
	}

	@Override
	public String toString()
	{
		return "LineSeg3D[" + p1 + " - " + p2 + "]";
	}
}
