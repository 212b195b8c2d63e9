package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/** Point primitive. */
public class Point implements IPrimitive
{
	private static final long serialVersionUID = 1L;

	public final Point3d p;

	public Point(Point3d p)
	{
		this.p = p;
	}

	@Override
	public int getPrimType()
	{
		return POINTS;
	}

	@Override
	public AABox getBoundingBox(AABox box)
	{
		box.add(p);
		return box;
	}

	@Override
	public Point transform(TransformInfo ti, int options)
	{
		if( ti.isIdentity() )
			return this;
		Point3d q = new Point3d(p);
		ti.getMatrix().transform(q);
		return new Point(q);
	}
}
