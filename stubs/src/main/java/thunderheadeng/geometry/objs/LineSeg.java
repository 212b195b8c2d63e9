package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/** Line-segment primitive from p1 (t=0) to p2 (t=1). */
public class LineSeg implements IPrimitive, ICurve
{
	private static final long serialVersionUID = 1L;

	public final Point3d p1, p2;

	public LineSeg(Point3d p1, Point3d p2)
	{
		this.p1 = p1;
		this.p2 = p2;
	}

	public Point3d get(double t)
	{
		return new Point3d(p1.x + t * (p2.x - p1.x), p1.y + t * (p2.y - p1.y), p1.z + t * (p2.z - p1.z));
	}

	public double length()
	{
		return p1.distance(p2);
	}

	@Override
	public int getPrimType()
	{
		return EDGES;
	}

	@Override
	public AABox getBoundingBox(AABox box)
	{
		box.add(p1);
		box.add(p2);
		return box;
	}

	@Override
	public Mesh getSegments(double edgeError)
	{
		return new Mesh(new Point3d[] { new Point3d(p1), new Point3d(p2) }, new int[] { 0, 1 }, Mesh.LINES);
	}

	@Override
	public LineSeg transform(TransformInfo ti, int options)
	{
		if( ti.isIdentity() )
			return this;
		Point3d a = new Point3d(p1), b = new Point3d(p2);
		ti.getMatrix().transform(a);
		ti.getMatrix().transform(b);
		return new LineSeg(a, b);
	}
}
