package thunderheadeng.geometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/** Convex region: the points behind (on the negative side of) every plane. No planes: everything. */
public class ConvexHull implements ITest<AABox>, Serializable
{
	private static final long serialVersionUID = 1L;

	/** A region that holds nothing. */
	public static final ConvexHull ACCEPT_NONE = new ConvexHull(false);

	private final List<Plane3d> d_planes;
	private final boolean d_acceptsAny;

	public ConvexHull(Collection<Plane3d> planes)
	{
		d_planes = new ArrayList<>(planes);
		d_acceptsAny = true;
	}

	public ConvexHull(Plane3d... planes)
	{
		this(Arrays.asList(planes));
	}

	private ConvexHull(boolean acceptsAny)
	{
		d_planes = new ArrayList<>();
		d_acceptsAny = acceptsAny;
	}

	public boolean contains(Tuple3d p)
	{
		if( !d_acceptsAny )
			return false;
		for( Plane3d plane : d_planes )
			if( plane.distance(p) > 0 )
				return false;
		return true;
	}

	/** True unless the box lies wholly in front of some plane. */
	public boolean containsAtLeastPart(AABox box)
	{
		return test(box).positive;
	}

	@Override
	public Containment test(AABox box)
	{
		if( !d_acceptsAny || box == null || !box.isValid() )
			return Containment.OUTSIDE;
		boolean inside = true;
		for( Plane3d plane : d_planes ) {
			Vector3d n = plane.getNormal();
			double near = plane.getD() + low(n.x, box.getMinX(), box.getMaxX()) + low(n.y, box.getMinY(), box.getMaxY())
					+ low(n.z, box.getMinZ(), box.getMaxZ());
			double far = plane.getD() - low(-n.x, box.getMinX(), box.getMaxX()) - low(-n.y, box.getMinY(), box.getMaxY())
					- low(-n.z, box.getMinZ(), box.getMaxZ());
			if( near > 0 )
				return Containment.OUTSIDE;
			if( far > 0 )
				inside = false;
		}
		return inside ? Containment.INSIDE : Containment.INTERSECTS;
	}

	/** The least of n*v over v in [lo, hi]. */
	private static double low(double n, double lo, double hi)
	{
		return n == 0 ? 0 : n * (n > 0 ? lo : hi);
	}
}
