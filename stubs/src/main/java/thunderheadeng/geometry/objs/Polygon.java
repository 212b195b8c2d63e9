package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

/** Planar polygon with holes: loop 0 is the outer boundary. */
public class Polygon extends APolygon
{
	private static final long serialVersionUID = 1L;

	private final Point3d[][] d_loops;

	public Polygon(Point3d[][] loops)
	{
		d_loops = loops;
	}

	@Override
	protected Point3d[][] loops()
	{
		return d_loops;
	}

	@Override
	protected Polygon newPoly(Point3d[][] loops)
	{
		return new Polygon(loops);
	}
}
