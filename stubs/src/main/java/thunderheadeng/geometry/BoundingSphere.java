package thunderheadeng.geometry;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/** A sphere; as a search test it reports how much of a box lies inside it. */
public class BoundingSphere implements ITest<AABox>
{
	public final Point3d center;
	public final double radius;

	public BoundingSphere(Point3d center, double radius)
	{
		this.center = new Point3d(center);
		this.radius = radius;
	}

	@Override
	public Containment test(AABox box)
	{
		if( !box.isValid() )
			return Containment.OUTSIDE;
		double near = 0, far = 0;
		double[] c = { center.x, center.y, center.z };
		double[] lo = { box.getMinX(), box.getMinY(), box.getMinZ() };
		double[] hi = { box.getMaxX(), box.getMaxY(), box.getMaxZ() };
		for( int m = 0; m < 3; m++ ) {
			double dn = c[m] < lo[m] ? lo[m] - c[m] : (c[m] > hi[m] ? c[m] - hi[m] : 0);
			double df = Math.max(Math.abs(c[m] - lo[m]), Math.abs(c[m] - hi[m]));
			near += dn * dn;
			far += df * df;
		}
		double r2 = radius * radius;
		if( near > r2 )
			return Containment.OUTSIDE;
		return far <= r2 ? Containment.INSIDE : Containment.INTERSECTS;
	}
}
