package thunderheadeng.geometry.objs;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.Pair;

/**
 * A Java2D shape placed in 3-D by a local-to-world transform (the shape lies in the local z = 0
 * plane). An {@link Area} is a filled face; any other shape is its outline.
 */
public class ShapeGeom implements IGeom
{
	private static final long serialVersionUID = 1L;

	/** The shape in local coordinates. */
	public final Shape shape;
	/** Local-to-world transform. */
	public final Matrix4d lwXform;
	private final IGeom d_geom;

	public ShapeGeom(Shape shape, Matrix4d lwXform)
	{
		boolean filled = shape instanceof Area;
		this.shape = shape instanceof Serializable ? shape : new Path2D.Double(shape);
		this.lwXform = new Matrix4d(lwXform);
		Matrix4d wl = new Matrix4d(lwXform);
		wl.invert();
		d_geom = filled ? new AreaFace(new Area(shape), lwXform, wl, false) : new ShapeCurve(shape, lwXform, wl);
	}

	public ShapeGeom(Shape shape, Plane3d plane)
	{
		this(shape, Util.getLocalToWorldXform(plane));
	}

	@Override
	public int getNumPrims(int types)
	{
		return d_geom.getNumPrims(types);
	}

	@Override
	public void getAll(IResult<? super IPrimitive> result)
	{
		d_geom.getAll(result);
	}

	@Override
	public AABox getBoundingBox(AABox box)
	{
		return d_geom.getBoundingBox(box);
	}

	@Override
	public void find(ITest<AABox> test, IResult<? super FoundPrimitive> result)
	{
		d_geom.find(test, result);
	}

	@Override
	public ShapeGeom transform(TransformInfo ti, int options)
	{
		if( ti.isIdentity() )
			return this;
		Matrix4d lw = ti.getMatrix();
		lw.mul(lwXform);
		return new ShapeGeom(shape instanceof Path2D && d_geom instanceof AreaFace ? new Area(shape) : shape, lw);
	}

	@Override
	public IDOF getDOF()
	{
		return d_geom.getDOF();
	}

	/** The transforms a shape placed by lw takes: none that is singular, as its placement is
	 *  inverted on each transform, and, for a face, none that squashes its plane toward a line
	 *  (an upright face flattened), which would leave a sliver. */
	static IDOF dof(Matrix4d lw, boolean face)
	{
		return ti -> {
			Matrix4d m = ti.getMatrix();
			if( m.determinant() == 0 )
				return false;
			m.mul(lw);
			return !face || squash(m) > 1e-6 * squash(lw);
		};
	}

	/** The area of the image of lw's unit square over the square of its longer side. */
	private static double squash(Matrix4d lw)
	{
		Vector3d x = new Vector3d(lw.m00, lw.m10, lw.m20), y = new Vector3d(lw.m01, lw.m11, lw.m21), n = new Vector3d();
		n.cross(x, y);
		return n.length() / Math.max(x.lengthSquared(), y.lengthSquared());
	}

	/** Default flattening error for a shape: a thousandth of its size. */
	static double defaultError(Shape shape)
	{
		Rectangle2D b = shape.getBounds2D();
		double size = Math.max(b.getWidth(), b.getHeight());
		return size > 0 ? size * 1e-3 : 1e-3;
	}

	/** The shape's sub-paths flattened within error and placed by lw; a flag per loop tells
	 *  whether it was closed. */
	static List<Pair<Point3d[], Boolean>> flatten(Shape shape, Matrix4d lw, double error)
	{
		List<Pair<Point3d[], Boolean>> out = new ArrayList<>();
		List<Point3d> cur = new ArrayList<>();
		double[] c = new double[6];
		for( PathIterator it = shape.getPathIterator(null, error > 0 ? error : defaultError(shape)); !it.isDone(); it.next() ) {
			int type = it.currentSegment(c);
			if( type == PathIterator.SEG_MOVETO ) {
				if( cur.size() > 1 )
					out.add(new Pair<>(cur.toArray(new Point3d[0]), false));
				cur = new ArrayList<>();
			}
			if( type == PathIterator.SEG_CLOSE ) {
				if( cur.size() > 1 && cur.get(0).epsilonEquals(cur.get(cur.size() - 1), 0) )
					cur.remove(cur.size() - 1);
				if( cur.size() > 1 )
					out.add(new Pair<>(cur.toArray(new Point3d[0]), true));
				cur = new ArrayList<>();
				continue;
			}
			Point3d p = new Point3d(c[0], c[1], 0);
			lw.transform(p);
			if( cur.isEmpty() || !cur.get(cur.size() - 1).equals(p) )
				cur.add(p);
		}
		if( cur.size() > 1 )
			out.add(new Pair<>(cur.toArray(new Point3d[0]), false));
		return out;
	}

	/** The filled inside of an area, as one planar face. */
	public static class AreaFace implements IPlanarFace
	{
		private static final long serialVersionUID = 1L;

		private final Path2D.Double d_path;
		private final Matrix4d d_lw;
		private final boolean d_flip;

		/** flip turns the face to look the other way (against local +z). */
		public AreaFace(Area area, Matrix4d lwXform, Matrix4d wlXform, boolean flip)
		{
			d_path = new Path2D.Double(area);
			d_lw = new Matrix4d(lwXform);
			d_flip = flip;
		}

		@Override
		public Polygon toPoly(double edgeError)
		{
			List<Point3d[]> loops = new ArrayList<>();
			for( Pair<Point3d[], Boolean> loop : flatten(d_path, d_lw, edgeError) )
				if( loop.v1.length >= 3 )
					loops.add(loop.v1);
			// the largest loop goes first as the outer boundary
			Vector3d n = getNormal();
			loops.sort((a, b) -> Double.compare(area(b, n), area(a, n)));
			for( int m = 0; m < loops.size(); m++ ) {
				boolean ccw = thunderheadeng.geometry.Util3D.newellNormal(loops.get(m)).dot(n) > 0;
				if( ccw != (m == 0) )
					PolyUtil.reverse(loops.get(m));
			}
			return new Polygon(loops.toArray(new Point3d[0][]));
		}

		private static double area(Point3d[] loop, Vector3d n)
		{
			return Math.abs(thunderheadeng.geometry.Util3D.newellNormal(loop).dot(n));
		}

		@Override
		public IDOF getDOF()
		{
			return dof(d_lw, true);
		}

		/** The face normal: local +z in the world, reversed when flipped. */
		private Vector3d getNormal()
		{
			Vector3d n = new Vector3d(0, 0, d_flip ? -1 : 1);
			Matrix4d inv = new Matrix4d(d_lw);
			inv.invert();
			inv.transpose();
			inv.transform(n);
			n.normalize();
			return n;
		}

		@Override
		public AABox getBoundingBox(AABox box)
		{
			for( Pair<Point3d[], Boolean> loop : flatten(d_path, d_lw, 0) )
				for( Point3d p : loop.v1 )
					box.add(p);
			return box;
		}

		@Override
		public IPointProjection project(Runnable validateProgress, Point3d p, double tol)
		{
			return toPoly(0).project(validateProgress, p, tol);
		}

		@Override
		public Pair<Mesh, Boolean> triangulate(double faceError, boolean ccw)
		{
			return toPoly(faceError).triangulate(faceError, ccw);
		}

		@Override
		public AreaFace transform(TransformInfo ti, int options)
		{
			if( ti.isIdentity() )
				return this;
			Matrix4d lw = ti.getMatrix();
			lw.mul(d_lw);
			Matrix4d wl = new Matrix4d(lw);
			wl.invert();
			return new AreaFace(new Area(d_path), lw, wl, d_flip);
		}
	}

	/** The outline of a shape, as line segments. */
	public static class ShapeCurve implements ICurve
	{
		private static final long serialVersionUID = 1L;

		private final Path2D.Double d_path;
		private final Matrix4d d_lw;

		public ShapeCurve(Shape shape, Matrix4d lwXform, Matrix4d wlXform)
		{
			d_path = new Path2D.Double(shape);
			d_lw = new Matrix4d(lwXform);
		}

		@Override
		public Mesh getSegments(double edgeError)
		{
			List<Point3d> verts = new ArrayList<>();
			List<Integer> ix = new ArrayList<>();
			for( Pair<Point3d[], Boolean> loop : flatten(d_path, d_lw, edgeError) ) {
				int base = verts.size();
				Point3d[] pts = loop.v1;
				for( Point3d p : pts )
					verts.add(p);
				int segs = loop.v2 ? pts.length : pts.length - 1;
				for( int m = 0; m < segs; m++ ) {
					ix.add(base + m);
					ix.add(base + (m + 1) % pts.length);
				}
			}
			int[] arr = new int[ix.size()];
			for( int m = 0; m < arr.length; m++ )
				arr[m] = ix.get(m);
			return new Mesh(verts.toArray(new Point3d[0]), arr, Mesh.LINES);
		}

		@Override
		public int getNumPrims(int types)
		{
			return getSegments(0).getNumPrims(types);
		}

		@Override
		public void getAll(IResult<? super IPrimitive> result)
		{
			getSegments(0).getAll(result);
		}

		@Override
		public AABox getBoundingBox(AABox box)
		{
			return getSegments(0).getBoundingBox(box);
		}

		@Override
		public IDOF getDOF()
		{
			return dof(d_lw, false);
		}

		@Override
		public ShapeCurve transform(TransformInfo ti, int options)
		{
			if( ti.isIdentity() )
				return this;
			Matrix4d lw = ti.getMatrix();
			lw.mul(d_lw);
			Matrix4d wl = new Matrix4d(lw);
			wl.invert();
			return new ShapeCurve(d_path, lw, wl);
		}
	}
}
