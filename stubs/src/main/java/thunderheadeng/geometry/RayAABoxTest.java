package thunderheadeng.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/** Search test: does the ray origin + t*dir, 0 <= t <= maxT, pass through a box (widened by tol). */
public class RayAABoxTest implements ITest<AABox>
{
	public final Point3d origin;
	public final Vector3d dir;
	public final double maxT;
	public final double tol;

	public RayAABoxTest(Point3d origin, Vector3d dir, double maxT, double tol)
	{
		this.origin = new Point3d(origin);
		this.dir = new Vector3d(dir);
		this.maxT = maxT;
		this.tol = tol;
	}

	@Override
	public Containment test(AABox box)
	{
		return hits(origin, dir, maxT, box, tol) ? Containment.INTERSECTS : Containment.OUTSIDE;
	}

	/** Slab test of the segment origin + t*dir, t in [0, maxT], against box widened by tol. */
	static boolean hits(Point3d o, Vector3d d, double maxT, AABox box, double tol)
	{
		if( !box.isValid() )
			return false;
		double t0 = 0, t1 = maxT;
		double[] po = { o.x, o.y, o.z }, pd = { d.x, d.y, d.z };
		double[] lo = { box.getMinX() - tol, box.getMinY() - tol, box.getMinZ() - tol };
		double[] hi = { box.getMaxX() + tol, box.getMaxY() + tol, box.getMaxZ() + tol };
		for( int m = 0; m < 3; m++ ) {
			if( pd[m] == 0 ) {
				if( po[m] < lo[m] || po[m] > hi[m] )
					return false;
				continue;
			}
			double ta = (lo[m] - po[m]) / pd[m], tb = (hi[m] - po[m]) / pd[m];
			t0 = Math.max(t0, Math.min(ta, tb));
			t1 = Math.min(t1, Math.max(ta, tb));
			if( t0 > t1 )
				return false;
		}
		return true;
	}
}
