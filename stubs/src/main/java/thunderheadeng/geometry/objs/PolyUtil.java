package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Classification;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;

/** Polygon helpers: loops, ray tests, construction, and the 2-D work behind them. */
public final class PolyUtil
{
	private PolyUtil()
	{
	}

	/** The loops of poly, each reversed when reverse is true. */
	public static Point3d[][] getLoops(IPolygon poly, boolean reverse)
	{
		Point3d[][] loops = poly.getLoops();
		if( reverse )
			for( Point3d[] loop : loops )
				reverse(loop);
		return loops;
	}

	public static Point3d[] getLoop(IPolygon poly, int loopIx, boolean reverse)
	{
		return getLoops(poly, reverse)[loopIx];
	}

	/** Where the ray p + t*dirN, 0 <= t <= maxLen, hits poly (lying in plane), or null. */
	public static Point3d isectPolyRay(IPolygon poly, Plane3d plane, Point3d p, Vector3d dirN, double maxLen)
	{
		double tol = 1e-9;
		double t = Inter3D.lineParam(p, dirN, plane, tol);
		if( Double.isNaN(t) || t < -tol || t > maxLen + tol )
			return null;
		Point3d hit = Util3D.linePoint(p, dirN, t);
		return poly.classify(hit, 1e-7).positive ? hit : null;
	}

	/** A polygon of the loops (loop 0 outer, the others holes). */
	public static IFace newPoly(Point3d[][] loops)
	{
		return new Polygon(loops);
	}

	static void reverse(Object[] arr)
	{
		for( int m = 0, n = arr.length - 1; m < n; m++, n-- ) {
			Object t = arr[m];
			arr[m] = arr[n];
			arr[n] = t;
		}
	}

	/** The loops in the 2-D frame of plane (see {@link Util#getLocalToWorldXform}). */
	public static Point2d[][] toLocal(Point3d[][] loops, Plane3d plane)
	{
		Matrix4d wl = Util.getWorldToLocalXform(plane);
		Point2d[][] out = new Point2d[loops.length][];
		for( int m = 0; m < loops.length; m++ ) {
			out[m] = new Point2d[loops[m].length];
			for( int n = 0; n < loops[m].length; n++ ) {
				Point3d q = new Point3d(loops[m][n]);
				wl.transform(q);
				out[m][n] = new Point2d(q.x, q.y);
			}
		}
		return out;
	}

	/** Signed area of a 2-D loop (positive when counter-clockwise). */
	public static double signedArea(Point2d[] loop)
	{
		double a = 0;
		for( int m = 0; m < loop.length; m++ ) {
			Point2d p = loop[m], q = loop[(m + 1) % loop.length];
			a += p.x * q.y - q.x * p.y;
		}
		return a * 0.5;
	}

	/** Distance from p to the segment a-b. */
	public static double segDist(Point2d p, Point2d a, Point2d b)
	{
		double dx = b.x - a.x, dy = b.y - a.y;
		double len2 = dx * dx + dy * dy;
		double t = len2 == 0 ? 0 : ((p.x - a.x) * dx + (p.y - a.y) * dy) / len2;
		t = Math.max(0, Math.min(1, t));
		double ex = a.x + t * dx - p.x, ey = a.y + t * dy - p.y;
		return Math.sqrt(ex * ex + ey * ey);
	}

	/** p against the region the loops bound by the even-odd rule; within tol of an edge is on the
	 *  boundary. */
	public static Classification classify(Point2d[][] loops, Point2d p, double tol)
	{
		boolean inside = false;
		for( Point2d[] loop : loops )
			for( int m = 0; m < loop.length; m++ ) {
				Point2d a = loop[m], b = loop[(m + 1) % loop.length];
				if( segDist(p, a, b) <= tol )
					return Classification.ON_BOUNDARY;
				if( (a.y > p.y) != (b.y > p.y) && p.x < a.x + (p.y - a.y) * (b.x - a.x) / (b.y - a.y) )
					inside = !inside;
			}
		return inside ? Classification.INSIDE : Classification.OUTSIDE;
	}

	/** A point well inside the even-odd region of the loops, or null if the region is empty. */
	public static Point2d interiorPoint(Point2d[][] loops)
	{
		List<Double> ys = new ArrayList<>();
		for( Point2d[] loop : loops )
			for( Point2d p : loop )
				ys.add(p.y);
		ys.sort(null);
		Point2d best = null;
		double bestScore = 0;
		for( int m = 0; m + 1 < ys.size(); m++ ) {
			double gap = ys.get(m + 1) - ys.get(m);
			if( gap <= bestScore )
				continue;
			double y = (ys.get(m) + ys.get(m + 1)) * 0.5;
			List<Double> xs = new ArrayList<>();
			for( Point2d[] loop : loops )
				for( int n = 0; n < loop.length; n++ ) {
					Point2d a = loop[n], b = loop[(n + 1) % loop.length];
					if( (a.y > y) != (b.y > y) )
						xs.add(a.x + (y - a.y) * (b.x - a.x) / (b.y - a.y));
				}
			xs.sort(null);
			for( int n = 0; n + 1 < xs.size(); n += 2 ) {
				double w = xs.get(n + 1) - xs.get(n);
				double score = Math.min(w, gap);
				if( score > bestScore ) {
					bestScore = score;
					best = new Point2d((xs.get(n) + xs.get(n + 1)) * 0.5, y);
				}
			}
		}
		return best;
	}

	/**
	 * Triangulates the even-odd region of the loops by ear clipping. Loops are grouped into outer
	 * boundaries and their holes by nesting. Gives index triples into the loop points numbered in
	 * order over all loops; triangles run counter-clockwise.
	 */
	public static int[] triangulate(Point2d[][] loops)
	{
		List<Point2d> pts = new ArrayList<>();
		List<int[]> idx = new ArrayList<>();
		for( Point2d[] loop : loops ) {
			int[] ix = new int[loop.length];
			for( int m = 0; m < loop.length; m++ ) {
				ix[m] = pts.size();
				pts.add(loop[m]);
			}
			if( loop.length >= 3 && Math.abs(signedArea(loop)) > 0 )
				idx.add(ix);
		}
		// nesting depth of each loop decides outer (even) or hole (odd)
		int n = idx.size();
		int[] depth = new int[n];
		int[] parent = new int[n];
		for( int m = 0; m < n; m++ ) {
			parent[m] = -1;
			Point2d probe = pts.get(idx.get(m)[0]);
			double parentArea = Double.MAX_VALUE;
			for( int k = 0; k < n; k++ ) {
				if( k == m )
					continue;
				Point2d[] other = toPts(pts, idx.get(k));
				if( classify(new Point2d[][] { other }, probe, 0).inside ) {
					depth[m]++;
					double a = Math.abs(signedArea(other));
					if( a < parentArea ) {
						parentArea = a;
						parent[m] = k;
					}
				}
			}
		}
		List<Integer> tris = new ArrayList<>();
		for( int m = 0; m < n; m++ ) {
			if( depth[m] % 2 != 0 )
				continue;
			List<Integer> poly = oriented(pts, idx.get(m), true);
			List<List<Integer>> holes = new ArrayList<>();
			for( int k = 0; k < n; k++ )
				if( depth[k] % 2 != 0 && parent[k] == m )
					holes.add(oriented(pts, idx.get(k), false));
			holes.sort(Comparator.comparingDouble((List<Integer> h) -> maxX(pts, h)).reversed());
			for( List<Integer> hole : holes )
				poly = bridge(pts, poly, hole, holes);
			earClip(pts, poly, tris);
		}
		int[] out = new int[tris.size()];
		for( int m = 0; m < out.length; m++ )
			out[m] = tris.get(m);
		return out;
	}

	private static Point2d[] toPts(List<Point2d> pts, int[] ix)
	{
		Point2d[] out = new Point2d[ix.length];
		for( int m = 0; m < ix.length; m++ )
			out[m] = pts.get(ix[m]);
		return out;
	}

	private static List<Integer> oriented(List<Point2d> pts, int[] ix, boolean ccw)
	{
		List<Integer> out = new ArrayList<>();
		for( int i : ix )
			out.add(i);
		if( (signedArea(toPts(pts, ix)) > 0) != ccw )
			java.util.Collections.reverse(out);
		return out;
	}

	private static double maxX(List<Point2d> pts, List<Integer> loop)
	{
		double x = -Double.MAX_VALUE;
		for( int i : loop )
			x = Math.max(x, pts.get(i).x);
		return x;
	}

	/** Joins hole into poly by a pair of edges to the nearest vertex that the join does not cross. */
	private static List<Integer> bridge(List<Point2d> pts, List<Integer> poly, List<Integer> hole, List<List<Integer>> holes)
	{
		int hi = 0;
		for( int m = 1; m < hole.size(); m++ )
			if( pts.get(hole.get(m)).x > pts.get(hole.get(hi)).x )
				hi = m;
		Point2d h = pts.get(hole.get(hi));
		List<Integer> order = new ArrayList<>();
		for( int m = 0; m < poly.size(); m++ )
			order.add(m);
		order.sort(Comparator.comparingDouble(m -> pts.get(poly.get(m)).distanceSquared(h)));
		int vi = order.get(0);
		for( int m : order ) {
			Point2d v = pts.get(poly.get(m));
			if( !crossesAny(pts, h, v, poly) && !crossesAnyHole(pts, h, v, holes) ) {
				vi = m;
				break;
			}
		}
		List<Integer> out = new ArrayList<>(poly.subList(0, vi + 1));
		for( int m = 0; m <= hole.size(); m++ )
			out.add(hole.get((hi + m) % hole.size()));
		out.add(poly.get(vi));
		out.addAll(poly.subList(vi + 1, poly.size()));
		return out;
	}

	private static boolean crossesAnyHole(List<Point2d> pts, Point2d a, Point2d b, List<List<Integer>> holes)
	{
		for( List<Integer> hole : holes )
			if( crossesAny(pts, a, b, hole) )
				return true;
		return false;
	}

	private static boolean crossesAny(List<Point2d> pts, Point2d a, Point2d b, List<Integer> loop)
	{
		for( int m = 0; m < loop.size(); m++ ) {
			Point2d c = pts.get(loop.get(m)), d = pts.get(loop.get((m + 1) % loop.size()));
			if( c.equals(a) || c.equals(b) || d.equals(a) || d.equals(b) )
				continue;
			if( properCross(a, b, c, d) )
				return true;
		}
		return false;
	}

	private static double orient(Point2d a, Point2d b, Point2d c)
	{
		return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
	}

	private static boolean properCross(Point2d a, Point2d b, Point2d c, Point2d d)
	{
		double o1 = orient(a, b, c), o2 = orient(a, b, d), o3 = orient(c, d, a), o4 = orient(c, d, b);
		return ((o1 > 0) != (o2 > 0)) && ((o3 > 0) != (o4 > 0)) && o1 != 0 && o2 != 0 && o3 != 0 && o4 != 0;
	}

	private static void earClip(List<Point2d> pts, List<Integer> poly, List<Integer> tris)
	{
		List<Integer> rest = new ArrayList<>(poly);
		int guard = 0;
		while( rest.size() > 3 && guard++ < 100000 ) {
			int count = rest.size();
			boolean clipped = false;
			for( int m = 0; m < count; m++ ) {
				int ia = rest.get((m + count - 1) % count), ib = rest.get(m), ic = rest.get((m + 1) % count);
				Point2d a = pts.get(ia), b = pts.get(ib), c = pts.get(ic);
				double o = orient(a, b, c);
				if( o <= 0 ) {
					if( o == 0 && !a.equals(c) ) {
						rest.remove(m); // collinear vertex: drop it without a triangle
						clipped = true;
						break;
					}
					continue;
				}
				boolean empty = true;
				for( int k : rest ) {
					Point2d p = pts.get(k);
					if( p.equals(a) || p.equals(b) || p.equals(c) )
						continue;
					if( orient(a, b, p) >= 0 && orient(b, c, p) >= 0 && orient(c, a, p) >= 0 ) {
						empty = false;
						break;
					}
				}
				if( empty ) {
					tris.add(ia);
					tris.add(ib);
					tris.add(ic);
					rest.remove(m);
					clipped = true;
					break;
				}
			}
			if( !clipped ) {
				// degenerate remainder: cut a fan so that the work ends
				for( int m = 1; m + 1 < rest.size(); m++ ) {
					if( orient(pts.get(rest.get(0)), pts.get(rest.get(m)), pts.get(rest.get(m + 1))) > 0 ) {
						tris.add(rest.get(0));
						tris.add(rest.get(m));
						tris.add(rest.get(m + 1));
					}
				}
				return;
			}
		}
		if( rest.size() == 3 && orient(pts.get(rest.get(0)), pts.get(rest.get(1)), pts.get(rest.get(2))) > 0 ) {
			tris.add(rest.get(0));
			tris.add(rest.get(1));
			tris.add(rest.get(2));
		}
	}
}
