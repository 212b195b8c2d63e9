package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.IIsectFilter;

/** Quadrilateral primitive p1, p2, p3, p4. */
public class Quad extends APolygon
{
	private static final long serialVersionUID = 1L;

	public final Point3d p1, p2, p3, p4;

	public Quad(Point3d p1, Point3d p2, Point3d p3, Point3d p4)
	{
		this.p1 = p1;
		this.p2 = p2;
		this.p3 = p3;
		this.p4 = p4;
	}

	@Override
	protected Point3d[][] loops()
	{
		return new Point3d[][] { { p1, p2, p3, p4 } };
	}

	@Override
	protected Quad newPoly(Point3d[][] loops)
	{
		return new Quad(loops[0][0], loops[0][1], loops[0][2], loops[0][3]);
	}

	@Override
	public Quad transform(TransformInfo ti, int options)
	{
		return (Quad) super.transform(ti, options);
	}

	/** Reports the quad to isects when any part of it lies in region. */
	public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region,
			IBoxCollector isects)
	{
		if( !region.containsAtLeastPart(getBoundingBox(new AABox())) )
			return;
		isects.add(source, 0, this);
	}

	/** Reports where the ray rayBegin + t*rayDirN, 0 <= t <= maxDist, hits the quad. */
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, IElemSource<Boolean> creases,
			Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester)
	{
		if( tester != null && !tester.test(getBoundingBox(new AABox())).positive )
			return;
		Plane3d plane = getPlaneIfValid(true);
		if( plane == null )
			return;
		Point3d hit = PolyUtil.isectPolyRay(this, plane, rayBegin, rayDirN, maxDist);
		if( hit != null )
			isects.addFace(source, hit, 0, this, plane.getNormal());
	}
}
