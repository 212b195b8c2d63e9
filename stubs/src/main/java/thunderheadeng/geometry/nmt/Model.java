package thunderheadeng.geometry.nmt;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Classification;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.transform.ITransform;

/**
 * Non-manifold topology model: vertices, edges and planar faces, each in groups (ids). Adding
 * edges, faces or another model merges them in: edges are cut where they meet, faces are cut by
 * the edges lying on them and along the lines where faces cross, and overlapping faces become one
 * face in the groups of both. The merge is worked out when the model is next read.
 */
public class Model implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Distance within which points are the same. */
	public static final double TOL = 1e-6;

	/** Number of segments a curved edge is cut into. */
	private static final int CURVE_STEPS = 16;

	private List<Vertex> d_verts = new ArrayList<>();
	private List<Edge> d_edges = new ArrayList<>();
	private List<Face> d_faces = new ArrayList<>();
	/** Input waiting to be merged in, or null. */
	private transient ModelBuilder d_pending;

	/** Faces, edges and vertices of one group. */
	public static class Group
	{
		public final List<Face> faces = new ArrayList<>();
		public final List<Edge> edges = new ArrayList<>();
		public final List<Vertex> verts = new ArrayList<>();
	}

	public Model()
	{
	}

	// ------------------------------------------------------------------ reading

	public Collection<Face> getFaces()
	{
		build();
		return Collections.unmodifiableList(d_faces);
	}

	public Collection<Face> getFaces(int group)
	{
		build();
		List<Face> out = new ArrayList<>();
		for( Face f : d_faces )
			if( f.partOfGroup(group) )
				out.add(f);
		return out;
	}

	public Collection<Edge> getEdges()
	{
		build();
		return Collections.unmodifiableList(d_edges);
	}

	public Collection<Edge> getEdges(Predicate<? super Edge> filter)
	{
		build();
		List<Edge> out = new ArrayList<>();
		for( Edge e : d_edges )
			if( filter.test(e) )
				out.add(e);
		return out;
	}

	public Collection<Vertex> getVerts()
	{
		build();
		return Collections.unmodifiableList(d_verts);
	}

	/** The members of group id, of the kinds asked for. */
	public Group getGroup(int id, boolean faces, boolean edges, boolean verts)
	{
		build();
		Group g = new Group();
		if( faces )
			for( Face f : d_faces )
				if( f.partOfGroup(id) )
					g.faces.add(f);
		if( edges )
			for( Edge e : d_edges )
				if( e.partOfGroup(id) )
					g.edges.add(e);
		if( verts )
			for( Vertex v : d_verts )
				if( v.partOfGroup(id) )
					g.verts.add(v);
		return g;
	}

	public AABox getBoundingBox()
	{
		build();
		AABox box = new AABox();
		for( Vertex v : d_verts )
			box.add(v.loc);
		return box;
	}

	/** Where p lies against face. */
	public Classification testPointOnFace(Face face, Point3d p)
	{
		build();
		return face.classify(p, TOL);
	}

	/** The face p lies in (or, failing that, on the boundary of), or null. */
	public Face findFace(Point3d p)
	{
		build();
		Face onBoundary = null;
		for( Face f : d_faces ) {
			Classification c = f.classify(p, TOL);
			if( c.inside )
				return f;
			if( c.onBoundary && onBoundary == null )
				onBoundary = f;
		}
		return onBoundary;
	}

	/** Gives each face whose classification of p accept takes. */
	public void findFaces(Point3d p, Predicate<? super Classification> accept, BiConsumer<? super Face, ? super Classification> result)
	{
		build();
		for( Face f : new ArrayList<>(d_faces) ) {
			Classification c = f.classify(p, TOL);
			if( accept.test(c) )
				result.accept(f, c);
		}
	}

	/** A point well inside face, or null. */
	public Point3d findPointInFace(Face face)
	{
		build();
		return face.findInteriorPoint();
	}

	/**
	 * True when p lies on a face, or inside the volume the faces close (when every edge of a face
	 * is shared by two faces or more).
	 */
	public boolean contains(Point3d p)
	{
		build();
		for( Face f : d_faces )
			if( f.classify(p, TOL).positive )
				return true;
		if( d_faces.isEmpty() || !isClosed() )
			return false;
		double[][] dirs = { { 0.4236, 0.5581, 0.7134 }, { -0.6124, 0.3317, 0.7177 }, { 0.2673, -0.8018, 0.5345 },
				{ 0.7071, 0.0995, -0.7001 }, { -0.3015, -0.3015, -0.9045 } };
		for( double[] d : dirs ) {
			Vector3d dir = new Vector3d(d);
			dir.normalize();
			int hits = 0;
			boolean clean = true;
			for( Face f : d_faces ) {
				Point3d hit = Inter3D.rayPlaneIntersection(p, dir, f.plane, 1e-12);
				if( hit == null || hit.distance(p) <= TOL )
					continue;
				Classification c = f.classify(hit, TOL);
				if( c.onBoundary ) {
					clean = false;
					break;
				}
				if( c.inside )
					hits++;
			}
			if( clean )
				return hits % 2 == 1;
		}
		return false;
	}

	private boolean isClosed()
	{
		for( Edge e : d_edges )
			if( e.faces.size() == 1 )
				return false;
		return true;
	}

	// ------------------------------------------------------------------ adding

	public void addEdge(int group, IParametric3D curve)
	{
		int[] groups = { group };
		for( Point3d[] s : segments(curve) )
			pending().addSeg(s[0], s[1], groups);
	}

	public void addEdges(int group, Collection<? extends IParametric3D> curves)
	{
		for( IParametric3D c : curves )
			addEdge(group, c);
	}

	/** Adds the face of plane bounded (even-odd) by the curves; false if it has no area. */
	public boolean addFace(int group, Plane3d plane, Collection<? extends IParametric3D> boundary)
	{
		return addFace(plane, boundary, new int[] { group });
	}

	public boolean addFace(Plane3d plane, Collection<? extends IParametric3D> boundary, int[] groups)
	{
		List<Point3d[]> segs = new ArrayList<>();
		for( IParametric3D c : boundary )
			segs.addAll(segments(c));
		return addRegion(plane, segs, groups);
	}

	/** Adds the polygon loop as a face of plane; false if it has no area. */
	public boolean addPolygonFace(int group, Plane3d plane, Point3d[] loop)
	{
		List<Point3d[]> segs = new ArrayList<>();
		for( int m = 0; m < loop.length; m++ )
			segs.add(new Point3d[] { loop[m], loop[(m + 1) % loop.length] });
		return addRegion(plane, segs, new int[] { group });
	}

	/** Adds a copy of face (of any model) and its edges, in the given groups. */
	public boolean addFace(Face face, int[] groups)
	{
		return addRegion(face.plane, faceSegs(face), groups);
	}

	/** Adds a copy of face (of any model) and its edges, each in its own groups. */
	public boolean addFace(Face face)
	{
		for( Edge e : faceEdges(face) )
			pending().addSeg(e.v1.loc, e.v2.loc, e.groups);
		return addRegion(face.plane, faceSegs(face), face.groups, false);
	}

	private boolean addRegion(Plane3d plane, List<Point3d[]> segs, int[] groups)
	{
		return addRegion(plane, segs, groups, true);
	}

	/** Adds the even-odd region of segs in plane (and segs as edges when withEdges). */
	private boolean addRegion(Plane3d plane, List<Point3d[]> segs, int[] groups, boolean withEdges)
	{
		if( plane == null || !plane.isValid() || segs.isEmpty() )
			return false;
		double area = 0;
		Vector3d n = plane.getNormal();
		for( Point3d[] s : segs ) {
			Vector3d c = new Vector3d();
			c.cross(new Vector3d(s[0]), new Vector3d(s[1]));
			area += c.dot(n) * 0.5;
		}
		if( Math.abs(area) <= TOL * TOL )
			return false;
		// the boundary is put exactly into the plane
		List<Point3d[]> copies = new ArrayList<>();
		for( Point3d[] s : segs ) {
			Point3d a = plane.projectOntoPlane(s[0]), b = plane.projectOntoPlane(s[1]);
			copies.add(new Point3d[] { a, b });
			if( withEdges )
				pending().addSeg(a, b, groups);
		}
		pending().addFace(plane, copies, groups);
		return true;
	}

	/** Merges a copy of other into this model. */
	public void merge(Model other)
	{
		other.build();
		ModelBuilder b = pending();
		for( Vertex v : other.d_verts )
			b.addVertex(new Point3d(v.loc), v.groups);
		for( Edge e : other.d_edges )
			b.addSeg(e.v1.loc, e.v2.loc, e.groups);
		for( Face f : other.d_faces )
			b.addFace(f.plane, faceSegs(f), f.groups);
	}

	// ------------------------------------------------------------------ removing

	/** Removes face; edges (and their vertices) left without a face go too when asked. */
	public void deleteFace(Face face, boolean deleteEdges, boolean deleteVerts)
	{
		build();
		if( !d_faces.remove(face) )
			return;
		Set<Edge> edges = Collections.newSetFromMap(new IdentityHashMap<>());
		for( FaceLoop loop : face.edgeLoops )
			for( EdgeUse eu : loop.edges )
				edges.add(eu.edge);
		for( Edge e : edges ) {
			e.faces.remove(face);
			if( deleteEdges && e.faces.isEmpty() )
				deleteEdge(e, deleteVerts);
		}
	}

	/** Removes edge and the faces that use it; its vertices go too when they are left unused and
	 *  deleteVerts is set. */
	public void deleteEdge(Edge edge, boolean deleteVerts)
	{
		build();
		for( Face f : new ArrayList<>(edge.faces) )
			deleteFace(f, false, false);
		if( !d_edges.remove(edge) )
			return;
		if( deleteVerts )
			for( Vertex v : new Vertex[] { edge.v1, edge.v2 } ) {
				boolean used = false;
				for( Edge e : d_edges )
					if( e.v1 == v || e.v2 == v ) {
						used = true;
						break;
					}
				if( !used )
					d_verts.remove(v);
			}
	}

	// ------------------------------------------------------------------ copying and moving

	@Override
	public Model clone()
	{
		return clone(v -> true, e -> true, f -> true);
	}

	/** A copy of the accepted objects, with what they use. */
	public Model clone(Predicate<? super Vertex> vertFilter, Predicate<? super Edge> edgeFilter,
			Predicate<? super Face> faceFilter)
	{
		build();
		Model m = new Model();
		Map<Vertex, Vertex> vmap = new IdentityHashMap<>();
		Map<Edge, Edge> emap = new IdentityHashMap<>();
		List<Face> faces = new ArrayList<>();
		Set<Edge> edges = Collections.newSetFromMap(new IdentityHashMap<>());
		for( Face f : d_faces )
			if( faceFilter.test(f) ) {
				faces.add(f);
				for( FaceLoop loop : f.edgeLoops )
					for( EdgeUse eu : loop.edges )
						edges.add(eu.edge);
			}
		for( Edge e : d_edges )
			if( edgeFilter.test(e) )
				edges.add(e);
		Set<Vertex> verts = Collections.newSetFromMap(new IdentityHashMap<>());
		for( Edge e : edges ) {
			verts.add(e.v1);
			verts.add(e.v2);
		}
		for( Vertex v : d_verts )
			if( verts.contains(v) || vertFilter.test(v) ) {
				Vertex c = new Vertex(new Point3d(v.loc));
				c.groups = v.groups;
				vmap.put(v, c);
				m.d_verts.add(c);
			}
		for( Edge e : d_edges )
			if( edges.contains(e) ) {
				Edge c = new Edge(vmap.get(e.v1), vmap.get(e.v2));
				c.groups = e.groups;
				if( !(e.curve instanceof LineSeg3D) )
					c.curve = e.curve.transform(identity());
				emap.put(e, c);
				m.d_edges.add(c);
			}
		for( Face f : faces ) {
			Face c = new Face(f.plane);
			c.groups = f.groups;
			for( FaceLoop loop : f.edgeLoops ) {
				List<EdgeUse> uses = new ArrayList<>();
				for( EdgeUse eu : loop.edges ) {
					Edge ce = emap.get(eu.edge);
					uses.add(new EdgeUse(ce, eu.orient));
					if( !ce.faces.contains(c) )
						ce.faces.add(c);
				}
				FaceLoop cl = new FaceLoop(uses);
				cl.vert = loop.vert == null ? null : vmap.get(loop.vert);
				c.edgeLoops.add(cl);
			}
			m.d_faces.add(c);
		}
		return m;
	}

	/** Moves the model by matrix (by xform's matrix when matrix is null). */
	public void transform(ITransform xform, Matrix4d matrix)
	{
		build();
		Matrix4d m = matrix != null ? matrix : xform.toMatrix(false);
		for( Vertex v : d_verts )
			m.transform(v.loc);
		for( Edge e : d_edges )
			e.curve = e.curve instanceof LineSeg3D ? new LineSeg3D(e.v1.loc, e.v2.loc) : e.curve.transform(m);
		for( Face f : d_faces )
			f.plane = f.plane.transformBy(m);
	}

	// ------------------------------------------------------------------ building

	private ModelBuilder pending()
	{
		if( d_pending == null )
			d_pending = new ModelBuilder();
		return d_pending;
	}

	/** Merges pending input with the model. */
	private void build()
	{
		if( d_pending == null )
			return;
		ModelBuilder b = d_pending;
		d_pending = null;
		for( Vertex v : d_verts )
			b.addVertex(v.loc, v.groups);
		List<ModelBuilder.InSeg> added = new ArrayList<>(b.segs);
		b.segs.clear();
		for( Edge e : d_edges )
			b.addSeg(e.v1.loc, e.v2.loc, e.groups);
		b.segs.addAll(added);
		List<ModelBuilder.InFace> addedFaces = new ArrayList<>(b.faces);
		b.faces.clear();
		for( Face f : d_faces )
			b.addFace(f.plane, faceSegs(f), f.groups);
		b.faces.addAll(addedFaces);
		b.build();
		d_verts = new ArrayList<>(b.outVerts);
		d_edges = new ArrayList<>(b.outEdges);
		d_faces = new ArrayList<>(b.outFaces);
	}

	private static Set<Edge> faceEdges(Face f)
	{
		Set<Edge> edges = Collections.newSetFromMap(new IdentityHashMap<>());
		for( FaceLoop loop : f.edgeLoops )
			for( EdgeUse eu : loop.edges )
				edges.add(eu.edge);
		return edges;
	}

	private static List<Point3d[]> faceSegs(Face f)
	{
		List<Point3d[]> segs = new ArrayList<>();
		for( FaceLoop loop : f.edgeLoops )
			for( EdgeUse eu : loop.edges )
				segs.add(new Point3d[] { new Point3d(eu.v1().loc), new Point3d(eu.v2().loc) });
		return segs;
	}

	private static List<Point3d[]> segments(IParametric3D curve)
	{
		List<Point3d[]> out = new ArrayList<>();
		int steps = curve.isLinear() ? 1 : CURVE_STEPS;
		Point3d prev = curve.get(0);
		for( int m = 1; m <= steps; m++ ) {
			Point3d p = curve.get(m / (double) steps);
			out.add(new Point3d[] { prev, p });
			prev = p;
		}
		return out;
	}

	private static Matrix4d identity()
	{
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		return m;
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		build();
		out.defaultWriteObject();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		for( Face f : d_faces )
			for( FaceLoop loop : f.edgeLoops )
				for( EdgeUse eu : loop.edges )
					if( !eu.edge.faces.contains(f) )
						eu.edge.faces.add(f);
	}

	@Override
	public String toString()
	{
		build();
		return "Model[" + d_verts.size() + " verts, " + d_edges.size() + " edges, " + d_faces.size() + " faces]";
	}
}
