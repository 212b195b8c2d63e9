package thunderheadeng.geometry.nmt;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.objs.PolyUtil;

/**
 * Builds the topology of a model from loose input: face regions (a plane and boundary segments,
 * even-odd), edge segments and vertices, each with its groups. Segments are cut where they meet,
 * faces of different planes are cut along their intersection, and in each plane the faces are
 * the cells of the arrangement of the edges lying in it that some input face covers. A cell takes
 * the groups of all faces covering it, an edge those of all segments along it.
 */
final class ModelBuilder
{
	static final double TOL = Model.TOL;

	static final class InFace
	{
		final Plane3d plane;
		final List<Point3d[]> segs;
		final int[] groups;
		final AABox box = new AABox();
		double[] seg2;
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;

		InFace(Plane3d plane, List<Point3d[]> segs, int[] groups)
		{
			this.plane = plane;
			this.segs = segs;
			this.groups = groups;
			for( Point3d[] s : segs ) {
				box.add(s[0]);
				box.add(s[1]);
			}
		}

		/** Even-odd test of a local point against the 2-D segments. */
		boolean covers(double x, double y)
		{
			if( x < minX || x > maxX || y < minY || y > maxY )
				return false;
			boolean in = false;
			for( int m = 0; m < seg2.length; m += 4 ) {
				double ax = seg2[m], ay = seg2[m + 1], bx = seg2[m + 2], by = seg2[m + 3];
				if( (ay > y) != (by > y) && x < ax + (y - ay) * (bx - ax) / (by - ay) )
					in = !in;
			}
			return in;
		}
	}

	static final class InSeg
	{
		final Point3d a, b;
		final int[] groups;
		final boolean derived;
		final List<Double> splits = new ArrayList<>();

		InSeg(Point3d a, Point3d b, int[] groups, boolean derived)
		{
			this.a = a;
			this.b = b;
			this.groups = groups;
			this.derived = derived;
		}
	}

	private static final class Cluster
	{
		final Plane3d plane;
		final Vector3d normal;
		final Matrix4d wl;
		final List<InFace> faces = new ArrayList<>();

		Cluster(Plane3d plane)
		{
			this.plane = plane;
			normal = plane.getNormal();
			wl = Util.getWorldToLocalXform(plane);
		}

		Point2d local(Point3d p)
		{
			Point3d q = new Point3d(p);
			wl.transform(q);
			return new Point2d(q.x, q.y);
		}
	}

	private static final class EdgeBuild
	{
		final int a, b;
		int[] groups = AModelObj.NO_GROUPS;
		int[] derivedGroups = AModelObj.NO_GROUPS;
		boolean real;
		Edge edge;

		EdgeBuild(int a, int b)
		{
			this.a = a;
			this.b = b;
		}
	}

	private static final class HalfEdge
	{
		final int from, to;
		final EdgeBuild edge;
		final double angle;
		HalfEdge twin;
		int pos;
		boolean visited;

		HalfEdge(int from, int to, EdgeBuild edge, double angle)
		{
			this.from = from;
			this.to = to;
			this.edge = edge;
			this.angle = angle;
		}
	}

	final List<InFace> faces = new ArrayList<>();
	final List<InSeg> segs = new ArrayList<>();
	final List<Point3d> vertLocs = new ArrayList<>();
	final List<int[]> vertGroups = new ArrayList<>();

	final List<Vertex> outVerts = new ArrayList<>();
	final List<Edge> outEdges = new ArrayList<>();
	final List<Face> outFaces = new ArrayList<>();

	// vertex pool
	private final List<Point3d> d_pts = new ArrayList<>();
	private final List<int[]> d_ptGroups = new ArrayList<>();
	private final Map<Long, List<Integer>> d_grid = new HashMap<>();

	void addFace(Plane3d plane, List<Point3d[]> boundary, int[] groups)
	{
		faces.add(new InFace(plane, boundary, groups));
	}

	void addSeg(Point3d a, Point3d b, int[] groups)
	{
		if( a.distance(b) > TOL )
			segs.add(new InSeg(new Point3d(a), new Point3d(b), groups, false));
	}

	void addVertex(Point3d p, int[] groups)
	{
		vertLocs.add(p);
		vertGroups.add(groups);
	}

	void build()
	{
		List<Cluster> clusters = cluster();
		for( int m = 0; m < clusters.size(); m++ )
			for( int n = m + 1; n < clusters.size(); n++ )
				intersect(clusters.get(m), clusters.get(n));
		splitSegments();

		for( int m = 0; m < vertLocs.size(); m++ )
			vertex(vertLocs.get(m), vertGroups.get(m));
		Map<Long, EdgeBuild> edges = new LinkedHashMap<>();
		for( InSeg s : segs )
			addPieces(s, edges);

		// vertices and edges
		Map<Integer, Vertex> verts = new LinkedHashMap<>();
		for( EdgeBuild eb : edges.values() ) {
			Vertex v1 = verts.computeIfAbsent(eb.a, this::newVertex);
			Vertex v2 = verts.computeIfAbsent(eb.b, this::newVertex);
			eb.edge = new Edge(v1, v2);
			eb.edge.groups = eb.real ? eb.groups : eb.derivedGroups;
			outEdges.add(eb.edge);
		}
		for( EdgeBuild eb : edges.values() )
			for( Vertex v : new Vertex[] { eb.edge.v1, eb.edge.v2 } )
				if( v.groups.length == 0 || v.groups == AModelObj.NO_GROUPS )
					v.groups = AModelObj.union(v.groups, eb.edge.groups);
		outVerts.addAll(verts.values());

		for( Cluster c : clusters )
			buildFaces(c, edges.values());
	}

	private Vertex newVertex(int ix)
	{
		Vertex v = new Vertex(new Point3d(d_pts.get(ix)));
		v.groups = d_ptGroups.get(ix);
		return v;
	}

	/** Sorts the faces into groups lying in one plane. */
	private List<Cluster> cluster()
	{
		List<Cluster> clusters = new ArrayList<>();
		for( InFace f : faces ) {
			if( !f.plane.isValid() || f.segs.isEmpty() )
				continue;
			Cluster home = null;
			for( Cluster c : clusters ) {
				Vector3d cross = new Vector3d();
				cross.cross(c.normal, f.plane.getNormal());
				if( cross.length() > 1e-6 )
					continue;
				boolean in = true;
				for( Point3d[] s : f.segs )
					if( Math.abs(c.plane.distance(s[0])) > TOL || Math.abs(c.plane.distance(s[1])) > TOL ) {
						in = false;
						break;
					}
				if( in ) {
					home = c;
					break;
				}
			}
			if( home == null ) {
				home = new Cluster(f.plane);
				clusters.add(home);
			}
			home.faces.add(f);
			f.seg2 = new double[f.segs.size() * 4];
			int k = 0;
			for( Point3d[] s : f.segs ) {
				Point2d a = home.local(s[0]), b = home.local(s[1]);
				f.seg2[k++] = a.x;
				f.seg2[k++] = a.y;
				f.seg2[k++] = b.x;
				f.seg2[k++] = b.y;
				f.minX = Math.min(f.minX, Math.min(a.x, b.x));
				f.maxX = Math.max(f.maxX, Math.max(a.x, b.x));
				f.minY = Math.min(f.minY, Math.min(a.y, b.y));
				f.maxY = Math.max(f.maxY, Math.max(a.y, b.y));
			}
		}
		return clusters;
	}

	/** Adds segments where faces of the two planes cross. */
	private void intersect(Cluster c1, Cluster c2)
	{
		Vector3d dir = new Vector3d();
		dir.cross(c1.normal, c2.normal);
		if( dir.length() <= 1e-9 )
			return;
		dir.normalize();
		double k = c1.normal.dot(c2.normal), det = 1 - k * k;
		double d1 = c1.plane.getD(), d2 = c2.plane.getD();
		double a1 = (-d1 + d2 * k) / det, a2 = (-d2 + d1 * k) / det;
		Point3d p0 = new Point3d(a1 * c1.normal.x + a2 * c2.normal.x, a1 * c1.normal.y + a2 * c2.normal.y,
				a1 * c1.normal.z + a2 * c2.normal.z);
		for( InFace f : c1.faces )
			for( InFace g : c2.faces ) {
				if( !f.box.intersects(g.box, TOL) )
					continue;
				List<double[]> fi = intervals(f, c2.plane, p0, dir);
				if( fi.isEmpty() )
					continue;
				List<double[]> gi = intervals(g, c1.plane, p0, dir);
				int[] groups = AModelObj.union(f.groups, g.groups);
				for( double[] u : fi )
					for( double[] v : gi ) {
						double s = Math.max(u[0], v[0]), e = Math.min(u[1], v[1]);
						if( e - s > TOL ) {
							Point3d a = new Point3d(p0), b = new Point3d(p0);
							a.scaleAdd(s, dir, p0);
							b.scaleAdd(e, dir, p0);
							segs.add(new InSeg(a, b, groups, true));
						}
					}
			}
	}

	/** Parameter intervals of the line p0 + t*dir inside face f (even-odd), the line lying in the
	 *  plane other. */
	private static List<double[]> intervals(InFace f, Plane3d other, Point3d p0, Vector3d dir)
	{
		List<Double> ts = new ArrayList<>();
		for( Point3d[] s : f.segs ) {
			double da = other.distance(s[0]), db = other.distance(s[1]);
			if( Math.abs(da) <= TOL )
				da = 0;
			if( Math.abs(db) <= TOL )
				db = 0;
			if( (da > 0) == (db > 0) )
				continue;
			double w = da / (da - db);
			double x = s[0].x + w * (s[1].x - s[0].x) - p0.x;
			double y = s[0].y + w * (s[1].y - s[0].y) - p0.y;
			double z = s[0].z + w * (s[1].z - s[0].z) - p0.z;
			ts.add(x * dir.x + y * dir.y + z * dir.z);
		}
		ts.sort(null);
		List<double[]> out = new ArrayList<>();
		for( int m = 0; m + 1 < ts.size(); m += 2 )
			if( ts.get(m + 1) - ts.get(m) > TOL )
				out.add(new double[] { ts.get(m), ts.get(m + 1) });
		return out;
	}

	/** Finds where segments touch or cross each other, as split parameters. */
	private void splitSegments()
	{
		List<InSeg> sorted = new ArrayList<>(segs);
		sorted.sort(Comparator.comparingDouble(s -> Math.min(s.a.x, s.b.x)));
		for( int m = 0; m < sorted.size(); m++ ) {
			InSeg s = sorted.get(m);
			double maxX = Math.max(s.a.x, s.b.x) + TOL;
			for( int n = m + 1; n < sorted.size(); n++ ) {
				InSeg t = sorted.get(n);
				if( Math.min(t.a.x, t.b.x) > maxX )
					break;
				if( Math.min(t.a.y, t.b.y) > Math.max(s.a.y, s.b.y) + TOL || Math.min(s.a.y, s.b.y) > Math.max(t.a.y, t.b.y) + TOL
						|| Math.min(t.a.z, t.b.z) > Math.max(s.a.z, s.b.z) + TOL || Math.min(s.a.z, s.b.z) > Math.max(t.a.z, t.b.z) + TOL )
					continue;
				touch(s, t);
			}
		}
	}

	private static void touch(InSeg s, InSeg t)
	{
		onSeg(s, t.a);
		onSeg(s, t.b);
		onSeg(t, s.a);
		onSeg(t, s.b);
		double d1x = s.b.x - s.a.x, d1y = s.b.y - s.a.y, d1z = s.b.z - s.a.z;
		double d2x = t.b.x - t.a.x, d2y = t.b.y - t.a.y, d2z = t.b.z - t.a.z;
		double rx = s.a.x - t.a.x, ry = s.a.y - t.a.y, rz = s.a.z - t.a.z;
		double a = d1x * d1x + d1y * d1y + d1z * d1z, e = d2x * d2x + d2y * d2y + d2z * d2z;
		double b = d1x * d2x + d1y * d2y + d1z * d2z, c = d1x * rx + d1y * ry + d1z * rz, f = d2x * rx + d2y * ry + d2z * rz;
		double denom = a * e - b * b;
		if( denom <= 1e-12 * a * e )
			return;
		double u = (b * f - c * e) / denom, v = (b * u + f) / e;
		double eu = TOL / Math.sqrt(a), ev = TOL / Math.sqrt(e);
		if( u <= eu || u >= 1 - eu || v <= ev || v >= 1 - ev )
			return;
		double px = s.a.x + u * d1x - (t.a.x + v * d2x), py = s.a.y + u * d1y - (t.a.y + v * d2y),
				pz = s.a.z + u * d1z - (t.a.z + v * d2z);
		if( px * px + py * py + pz * pz <= TOL * TOL ) {
			s.splits.add(u);
			t.splits.add(v);
		}
	}

	/** Splits s where p lies on its inside. */
	private static void onSeg(InSeg s, Point3d p)
	{
		double dx = s.b.x - s.a.x, dy = s.b.y - s.a.y, dz = s.b.z - s.a.z;
		double len2 = dx * dx + dy * dy + dz * dz;
		double u = ((p.x - s.a.x) * dx + (p.y - s.a.y) * dy + (p.z - s.a.z) * dz) / len2;
		double eu = TOL / Math.sqrt(len2);
		if( u <= eu || u >= 1 - eu )
			return;
		double ex = s.a.x + u * dx - p.x, ey = s.a.y + u * dy - p.y, ez = s.a.z + u * dz - p.z;
		if( ex * ex + ey * ey + ez * ez <= TOL * TOL )
			s.splits.add(u);
	}

	/** Cuts s at its split points into edges. */
	private void addPieces(InSeg s, Map<Long, EdgeBuild> edges)
	{
		List<Double> ts = new ArrayList<>(s.splits);
		ts.add(0.0);
		ts.add(1.0);
		ts.sort(null);
		int prev = -1;
		for( double t : ts ) {
			Point3d p = new Point3d(s.a.x + t * (s.b.x - s.a.x), s.a.y + t * (s.b.y - s.a.y), s.a.z + t * (s.b.z - s.a.z));
			int ix = vertex(p, AModelObj.NO_GROUPS);
			if( prev >= 0 && ix != prev ) {
				long key = ((long) Math.min(prev, ix) << 32) | Math.max(prev, ix);
				EdgeBuild eb = edges.get(key);
				if( eb == null )
					edges.put(key, eb = new EdgeBuild(prev, ix));
				if( s.derived )
					eb.derivedGroups = AModelObj.union(eb.derivedGroups, s.groups);
				else {
					eb.groups = AModelObj.union(eb.groups, s.groups);
					eb.real = true;
				}
			}
			prev = ix;
		}
	}

	/** Index of the pooled point within TOL of p, added if there is none. */
	private int vertex(Point3d p, int[] groups)
	{
		double h = TOL * 4;
		long kx = (long) Math.floor(p.x / h), ky = (long) Math.floor(p.y / h), kz = (long) Math.floor(p.z / h);
		for( long i = kx - 1; i <= kx + 1; i++ )
			for( long j = ky - 1; j <= ky + 1; j++ )
				for( long k = kz - 1; k <= kz + 1; k++ ) {
					List<Integer> cell = d_grid.get(key(i, j, k));
					if( cell == null )
						continue;
					for( int ix : cell )
						if( d_pts.get(ix).distance(p) <= TOL ) {
							d_ptGroups.set(ix, AModelObj.union(d_ptGroups.get(ix), groups));
							return ix;
						}
				}
		d_pts.add(new Point3d(p));
		d_ptGroups.add(groups);
		d_grid.computeIfAbsent(key(kx, ky, kz), x -> new ArrayList<>()).add(d_pts.size() - 1);
		return d_pts.size() - 1;
	}

	private static long key(long i, long j, long k)
	{
		return (i * 73856093L) ^ (j * 19349663L) ^ (k * 83492791L);
	}

	/** Makes the faces of one plane: the covered cells of the arrangement of its edges. */
	private void buildFaces(Cluster c, Iterable<EdgeBuild> allEdges)
	{
		Map<Integer, Point2d> loc = new HashMap<>();
		Map<Integer, List<HalfEdge>> out = new HashMap<>();
		Map<Integer, Integer> comp = new HashMap<>();
		List<HalfEdge> halves = new ArrayList<>();
		for( EdgeBuild eb : allEdges ) {
			Point3d pa = d_pts.get(eb.a), pb = d_pts.get(eb.b);
			if( Math.abs(c.plane.distance(pa)) > 4 * TOL || Math.abs(c.plane.distance(pb)) > 4 * TOL )
				continue;
			Point2d a = loc.computeIfAbsent(eb.a, i -> c.local(pa)), b = loc.computeIfAbsent(eb.b, i -> c.local(pb));
			HalfEdge h1 = new HalfEdge(eb.a, eb.b, eb, Math.atan2(b.y - a.y, b.x - a.x));
			HalfEdge h2 = new HalfEdge(eb.b, eb.a, eb, Math.atan2(a.y - b.y, a.x - b.x));
			h1.twin = h2;
			h2.twin = h1;
			out.computeIfAbsent(eb.a, i -> new ArrayList<>()).add(h1);
			out.computeIfAbsent(eb.b, i -> new ArrayList<>()).add(h2);
			halves.add(h1);
			halves.add(h2);
			union(comp, eb.a, eb.b);
		}
		if( halves.isEmpty() )
			return;
		for( List<HalfEdge> list : out.values() ) {
			list.sort(Comparator.comparingDouble(h -> h.angle));
			for( int m = 0; m < list.size(); m++ )
				list.get(m).pos = m;
		}

		// trace the cycles; the face of each lies on its left
		List<List<HalfEdge>> outer = new ArrayList<>(), holes = new ArrayList<>();
		List<Point2d[]> outerPts = new ArrayList<>();
		List<Double> outerArea = new ArrayList<>();
		for( HalfEdge start : halves ) {
			if( start.visited )
				continue;
			List<HalfEdge> cycle = new ArrayList<>();
			HalfEdge h = start;
			while( !h.visited ) {
				h.visited = true;
				cycle.add(h);
				List<HalfEdge> at = out.get(h.to);
				h = at.get((h.twin.pos - 1 + at.size()) % at.size());
			}
			Point2d[] pts = new Point2d[cycle.size()];
			for( int m = 0; m < pts.length; m++ )
				pts[m] = loc.get(cycle.get(m).from);
			double area = PolyUtil.signedArea(pts);
			if( area > TOL * TOL ) {
				outer.add(cycle);
				outerPts.add(pts);
				outerArea.add(area);
			}
			else
				holes.add(cycle);
		}

		// each hole (outer boundary of a component) goes into the smallest cell around it
		List<List<List<HalfEdge>>> cellLoops = new ArrayList<>();
		for( List<HalfEdge> cycle : outer ) {
			List<List<HalfEdge>> loops = new ArrayList<>();
			loops.add(cycle);
			cellLoops.add(loops);
		}
		for( List<HalfEdge> hole : holes ) {
			int holeComp = find(comp, hole.get(0).from);
			Point2d probe = loc.get(hole.get(0).from);
			int best = -1;
			for( int m = 0; m < outer.size(); m++ ) {
				if( find(comp, outer.get(m).get(0).from) == holeComp )
					continue;
				if( best >= 0 && outerArea.get(m) >= outerArea.get(best) )
					continue;
				if( PolyUtil.classify(new Point2d[][] { outerPts.get(m) }, probe, 0).inside )
					best = m;
			}
			if( best >= 0 )
				cellLoops.get(best).add(hole);
		}

		// cells covered by an input face become faces
		for( List<List<HalfEdge>> loops : cellLoops ) {
			Point2d[][] pts = new Point2d[loops.size()][];
			for( int m = 0; m < pts.length; m++ ) {
				List<HalfEdge> cycle = loops.get(m);
				pts[m] = new Point2d[cycle.size()];
				for( int n = 0; n < cycle.size(); n++ )
					pts[m][n] = loc.get(cycle.get(n).from);
			}
			Point2d probe = PolyUtil.interiorPoint(pts);
			if( probe == null )
				continue;
			InFace first = null;
			int[] groups = AModelObj.NO_GROUPS;
			for( InFace f : c.faces )
				if( f.covers(probe.x, probe.y) ) {
					if( first == null ) {
						first = f;
						groups = f.groups;
					}
					else
						groups = AModelObj.union(groups, f.groups);
				}
			if( first == null )
				continue;
			boolean flip = first.plane.getNormal().dot(c.normal) < 0;
			Face face = new Face(first.plane);
			face.groups = groups;
			for( List<HalfEdge> cycle : loops ) {
				List<EdgeUse> uses = new ArrayList<>();
				for( HalfEdge h : cycle ) {
					Edge e = h.edge.edge;
					uses.add(new EdgeUse(e, h.from == h.edge.a));
					if( !e.faces.contains(face) )
						e.faces.add(face);
				}
				if( flip ) {
					java.util.Collections.reverse(uses);
					uses.replaceAll(u -> new EdgeUse(u.edge, !u.orient));
				}
				face.edgeLoops.add(new FaceLoop(uses));
			}
			outFaces.add(face);
		}
	}

	private static int find(Map<Integer, Integer> parent, int x)
	{
		int root = x;
		for( Integer p = parent.get(root); p != null && p != root; p = parent.get(root) )
			root = p;
		while( x != root ) {
			int next = parent.getOrDefault(x, root);
			parent.put(x, root);
			x = next;
		}
		return root;
	}

	private static void union(Map<Integer, Integer> parent, int a, int b)
	{
		int ra = find(parent, a), rb = find(parent, b);
		if( ra != rb )
			parent.put(ra, rb);
	}
}
