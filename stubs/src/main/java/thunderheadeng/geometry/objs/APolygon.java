package thunderheadeng.geometry.objs;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Classification;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.util.Pair;

/** The shared work of the polygon primitives, on their loops. */
public abstract class APolygon implements IPolygon
{
	private static final long serialVersionUID = 1L;

	/** The loops without copying. */
	protected abstract Point3d[][] loops();

	/** A polygon of the same kind with the given loops. */
	protected abstract APolygon newPoly(Point3d[][] loops);

	@Override
	public Point3d[][] getLoops()
	{
		Point3d[][] src = loops();
		Point3d[][] out = new Point3d[src.length][];
		for( int m = 0; m < src.length; m++ ) {
			out[m] = new Point3d[src[m].length];
			for( int n = 0; n < src[m].length; n++ )
				out[m][n] = new Point3d(src[m][n]);
		}
		return out;
	}

	@Override
	public AABox getBoundingBox(AABox box)
	{
		for( Point3d[] loop : loops() )
			for( Point3d p : loop )
				box.add(p);
		return box;
	}

	@Override
	public Vector3d getNormal(boolean ccw)
	{
		Vector3d n = Util3D.newellNormal(loops()[0]);
		Util3D.safeNormalize(n, 0);
		if( !ccw )
			n.negate();
		return n;
	}

	@Override
	public Plane3d getPlane(boolean ccw)
	{
		return new Plane3d(ccw, loops()[0]);
	}

	@Override
	public Plane3d getPlaneIfValid(boolean ccw)
	{
		return Util3D.newellNormal(loops()[0]).length() * 0.5 <= 1e-12 ? null : getPlane(ccw);
	}

	@Override
	public Classification classify(Point3d p, double tol)
	{
		Plane3d plane = getPlaneIfValid(true);
		if( plane == null || Math.abs(plane.distance(p)) > tol )
			return Classification.OUTSIDE;
		Point2d[][] loops2 = PolyUtil.toLocal(loops(), plane);
		Point2d[][] p2 = PolyUtil.toLocal(new Point3d[][] { { p } }, plane);
		return PolyUtil.classify(loops2, p2[0][0], tol);
	}

	@Override
	public Point3d project(Point3d p)
	{
		return getPlane(true).projectOntoPlane(p);
	}

	@Override
	public IPointProjection project(Runnable validateProgress, Point3d p, double tol)
	{
		Plane3d plane = getPlaneIfValid(true);
		if( plane == null )
			return null;
		Point3d q = plane.projectOntoPlane(p);
		return new IPointProjection()
		{
			@Override
			public Point3d get()
			{
				return new Point3d(q);
			}

			@Override
			public Vector3d getNormal(boolean ccw)
			{
				return APolygon.this.getNormal(ccw);
			}

			@Override
			public boolean isWithinBounds(double btol)
			{
				return classify(q, Math.max(btol, tol)).positive;
			}
		};
	}

	@Override
	public Pair<Mesh, Boolean> triangulate(double faceError, boolean ccw)
	{
		Point3d[][] loops = loops();
		int count = 0;
		for( Point3d[] loop : loops )
			count += loop.length;
		Point3d[] verts = new Point3d[count];
		int k = 0;
		for( Point3d[] loop : loops )
			for( Point3d p : loop )
				verts[k++] = new Point3d(p);
		Plane3d plane = getPlaneIfValid(ccw);
		int[] tris = plane == null ? new int[0] : PolyUtil.triangulate(PolyUtil.toLocal(loops, plane));
		return new Pair<>(new Mesh(verts, tris, Mesh.TRIANGLES), true);
	}

	@Override
	public IPolygon toPoly(double edgeError)
	{
		return this;
	}

	@Override
	public APolygon transform(TransformInfo ti, int options)
	{
		if( ti.isIdentity() )
			return this;
		Point3d[][] loops = getLoops();
		for( Point3d[] loop : loops )
			for( Point3d p : loop )
				ti.getMatrix().transform(p);
		return newPoly(loops);
	}
}
