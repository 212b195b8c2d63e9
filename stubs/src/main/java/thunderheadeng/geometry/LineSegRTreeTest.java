package thunderheadeng.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/** Search test: does the segment p1-p2 pass through a box. */
public class LineSegRTreeTest implements ITest<AABox>
{
	public final Point3d p1, p2;

	public LineSegRTreeTest(Point3d p1, Point3d p2)
	{
		this.p1 = new Point3d(p1);
		this.p2 = new Point3d(p2);
	}

	@Override
	public Containment test(AABox box)
	{
		Vector3d dir = new Vector3d();
		dir.sub(p2, p1);
		return RayAABoxTest.hits(p1, dir, 1.0, box, GeomConstants.TOL) ? Containment.INTERSECTS : Containment.OUTSIDE;
	}
}
