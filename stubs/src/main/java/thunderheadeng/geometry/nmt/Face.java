package thunderheadeng.geometry.nmt;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Classification;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Polygon;
import thunderheadeng.geometry.objs.PolyUtil;

/**
 * Planar face of the topology model. Loop 0 is the outer boundary, the others are holes; loops
 * run counter-clockwise about the plane's normal (holes clockwise). An edge used twice by the
 * face (both ways) lies inside it: an internal edge.
 */
public class Face extends AModelObj
{
	private static final long serialVersionUID = 1L;

	public Plane3d plane;
	public final List<FaceLoop> edgeLoops = new ArrayList<>();

	public Face(Plane3d plane)
	{
		this.plane = plane;
	}

	/** Area of the face (holes taken off). */
	public double getArea()
	{
		Vector3d n = plane.getNormal();
		double area = 0;
		for( Point3d[] loop : getLoopPoints() )
			area += Util3D.newellNormal(loop).dot(n) * 0.5;
		return Math.abs(area);
	}

	public AABox getBounds()
	{
		AABox box = new AABox();
		for( FaceLoop loop : edgeLoops ) {
			if( loop.vert != null )
				box.add(loop.vert.loc);
			for( EdgeUse eu : loop.edges ) {
				box.add(eu.edge.v1.loc);
				box.add(eu.edge.v2.loc);
			}
		}
		return box;
	}

	/** Edges the face uses twice, which lie inside it. */
	public Set<Edge> getInternalEdges()
	{
		Map<Edge, Integer> uses = new IdentityHashMap<>();
		for( FaceLoop loop : edgeLoops )
			for( EdgeUse eu : loop.edges )
				uses.merge(eu.edge, 1, Integer::sum);
		Set<Edge> out = new LinkedHashSet<>();
		uses.forEach((e, n) -> {
			if( n > 1 )
				out.add(e);
		});
		return out;
	}

	public boolean isInternalEdge(Edge edge)
	{
		int n = 0;
		for( FaceLoop loop : edgeLoops )
			for( EdgeUse eu : loop.edges )
				if( eu.edge == edge && ++n > 1 )
					return true;
		return false;
	}

	/** The loops as points (the start of each edge use), loops of fewer than 3 points left out. */
	public List<Point3d[]> getLoopPoints()
	{
		List<Point3d[]> out = new ArrayList<>();
		for( FaceLoop loop : edgeLoops ) {
			if( loop.edges.size() < 3 )
				continue;
			Point3d[] pts = new Point3d[loop.edges.size()];
			for( int m = 0; m < pts.length; m++ )
				pts[m] = loop.edges.get(m).v1().loc;
			out.add(pts);
		}
		return out;
	}

	/** The face as a polygon primitive, or null if it has no loop. */
	public IGeom toGeomFace()
	{
		List<Point3d[]> loops = getLoopPoints();
		if( loops.isEmpty() )
			return null;
		Point3d[][] arr = new Point3d[loops.size()][];
		for( int m = 0; m < arr.length; m++ ) {
			arr[m] = new Point3d[loops.get(m).length];
			for( int n = 0; n < arr[m].length; n++ )
				arr[m][n] = new Point3d(loops.get(m)[n]);
		}
		return new Polygon(arr);
	}

	/** Where p lies against the face, within tol. */
	public Classification classify(Point3d p, double tol)
	{
		if( Math.abs(plane.distance(p)) > tol )
			return Classification.OUTSIDE;
		Point2d[][] loops = PolyUtil.toLocal(allLoops(), plane);
		Point2d q = PolyUtil.toLocal(new Point3d[][] { { p } }, plane)[0][0];
		return PolyUtil.classify(loops, q, tol);
	}

	/** A point well inside the face, or null if it has no area. */
	public Point3d findInteriorPoint()
	{
		Point2d q = PolyUtil.interiorPoint(PolyUtil.toLocal(allLoops(), plane));
		if( q == null )
			return null;
		Point3d p = new Point3d(q.x, q.y, 0);
		thunderheadeng.geometry.Util.getLocalToWorldXform(plane).transform(p);
		return p;
	}

	/** Every loop as points, short ones too. */
	private Point3d[][] allLoops()
	{
		Point3d[][] out = new Point3d[edgeLoops.size()][];
		for( int m = 0; m < out.length; m++ ) {
			FaceLoop loop = edgeLoops.get(m);
			if( loop.vert != null && loop.edges.isEmpty() ) {
				out[m] = new Point3d[0];
				continue;
			}
			out[m] = new Point3d[loop.edges.size()];
			for( int n = 0; n < out[m].length; n++ )
				out[m][n] = loop.edges.get(n).v1().loc;
		}
		return out;
	}

	@Override
	public String toString()
	{
		return "Face[" + plane + ", loops " + edgeLoops.size() + "]";
	}
}
