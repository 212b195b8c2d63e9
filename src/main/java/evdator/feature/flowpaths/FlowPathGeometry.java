package evdator.feature.flowpaths;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.elem.ElementUniform;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.MatrixXform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.CachedFunction;
import thunderheadeng.util.CachedPredicate;
import thunderheadeng.util.CachedValue;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.theUtil;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.data.EvdatorData.ReadLock;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.ISchematicRoom.IComponent;
import evdator.data.schematics.geom.ISchematicRoom.IWallComponent;
import evdator.data.schematics.geom.RoomUtil;
import evdator.feature.flowpaths.FlowPath.Connection;
import evdator.geom.GeomUtil;
import evdator.geom.GeomUtil.FindResult;
import evdator.geom.Geometry;
import evdator.geom.IMerlinDispProps;
import evdator.mv.tools.RoomSnapConstraint;

/**
 * Renderer for flow paths
 */
public class FlowPathGeometry extends GeomGroup {
	/**
	 * Serial version ID
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Dotted line stippling for the connecting line
	 */
	public final static int DOTTED_STIPPLE = IPrimProps.Edge.makeStipple(4, (short) 0xf0f0);
	
	/**
	 * First endpoint
	 */
	public final FlowPath.Connection begin;
	
	/**
	 * Second endpoint
	 */
	public final FlowPath.Connection end;
	
	/**
	 * The initial type of connection for the flow path
	 * 
	 * This is distinct from {@link #d_isExterior}, which is used only while
	 * this field is unset.
	 */
	private final FlowPathInitConnection d_initType;
	
	/**
	 * Whether this flow path is exterior or interior
	 */
	private final boolean d_isExterior;
	
	/**
	 * Whether this flow path is vertical
	 */
	private final boolean d_isVertical;
	
	/**
	 * Size of the flow path rendering volumes
	 */
	private final double d_size;
	
	/**
	 * Cache for interior endcap geometry
	 */
	private final static CachedValue<IGeom> cache_sphere = new CachedValue<>();
	
	/**
	 * Cache for exterior flow path geometry
	 */
	private final static CachedValue<IGeom> s_unitOctahedron = new CachedValue<>();
	
	/**
	 * Creates a new flow path geometry
	 * @param initType The initial type of connection
	 * @param begin	one endpoint
	 * @param end	other endpoint
	 * @param isExterior Is this an exterior flow path
	 * @param isVertical Is this a vertical flow path
	 * @param size Size of the rendering volumes
	 */
	@SuppressWarnings("hiding")
	public FlowPathGeometry(FlowPathInitConnection initType, FlowPath.Connection begin, FlowPath.Connection end, boolean isExterior, boolean isVertical, double size) {
		super(generateGeoms(begin, end, isExterior, size, true));
		
		this.d_initType = initType;
		this.begin = begin;
		this.end = end;
		this.d_isExterior = isExterior;
		this.d_isVertical = isVertical;
		this.d_size = size;
	}
	
	/**
	 * Generates a handle for the first endpoint, and for the second one on
	 * interior, non-vertical flow paths
	 */
	public void generateManipHandles(Consumer<? super IHandle> handles) {
		handles.accept(new Handle(this, true));
		
		Optional<Boolean> vertical = isDesiredVertical();
		// A second handle is offered only for a path known to be non-vertical and interior. An
		// undecided vertical state counts as vertical, and vertical or exterior paths only get the
		// first handle.
		if (!vertical.orElse(true) && !isDesiredExterior()) {
			handles.accept(new Handle(this, false));
		}
	}

	/**
	 * @return Whether we should desire an exterior connection
	 */
	private boolean isDesiredExterior() {
		// UnSet falls back to the exterior flag given at construction; any other init type decides
		// alone, and only IntExt counts as exterior.
		if (d_initType.equals(FlowPathInitConnection.UnSet))
			return d_isExterior;
		else
			return d_initType.equals(FlowPathInitConnection.IntExt);
	}
	
	/**
	 * @return Whether this flow path is vertical
	 */
	protected Optional<Boolean> isDesiredVertical() {
		// A vertical path with a missing component on either end gives an empty Optional, meaning
		// vertical is requested but not yet resolved.
		if (!d_isVertical)
			return Optional.of(false);
		
		// Must have a valid connection
		return begin.comp() == null || end.comp() == null ? Optional.empty() : Optional.of(true);
	}
	
	/**
	 * @return Render geometry and properties for the given flow path
	 */
	public Pair<IGeomNode, IPropsSrc> getRenderData(FlowPath fp, IMerlinDispProps appProps) {
		// Node
		IGeomNode geom = GeomNodeUtil.newNode(this);
		
		// Props
		PropsBuilder pb = new PropsBuilder();
		final Color edgeColor = fp.getColor().darker();
		// Properties are added twice because the geometry holds two endcaps, begin then end, each
		// with faces and edges; the order must match generateGeoms.
		if (d_isExterior) {
			IGeom shape = generateOctahedron();
			int faces = shape.getNumPrims(1);
			int edges = shape.getNumPrims(2);
			pb.add(new IPrimProps.Face(fp.getColor(), null, 0), faces);
			pb.add(new IPrimProps.Edge(edgeColor, 1.0, IPrimProps.DEF_STIPPLE, 0), edges);
			
			pb.add(new IPrimProps.Face(fp.getColor(), null, 0), faces);
			pb.add(new IPrimProps.Edge(edgeColor, 1.0, IPrimProps.DEF_STIPPLE, 0), edges);
		} else {
			IGeom shape = generateSphere();
			int faces = shape.getNumPrims(1);
			int edges = shape.getNumPrims(2);
			pb.add(new IPrimProps.Face(fp.getColor(), null, 0), faces);
			pb.add(new IPrimProps.Edge(edgeColor, 1.0, IPrimProps.DEF_STIPPLE, 0), edges);
			
			pb.add(new IPrimProps.Face(fp.getColor(), null, 0), faces);
			pb.add(new IPrimProps.Edge(edgeColor, 1.0, IPrimProps.DEF_STIPPLE, 0), edges);
		}
		
		// Connecting line
		IPrimProps edgeProps = appProps.getEdgeProps(fp, IMerlinDispProps.SchematicType.BOUNDARY, null, 1.0f);
		// The connecting line is the last geometry in generateGeoms, so its single edge property
		// comes after both endcaps.
		pb.add(new IPrimProps.Edge(edgeProps.getColor(), edgeProps.getEdgeWidth(), DOTTED_STIPPLE, 0));
		
		// Optional flow area display
		@SuppressWarnings("unchecked")
		EnumSet<FlowPathDispProps.Options> fpOptions = (EnumSet<FlowPathDispProps.Options>) appProps.get(FlowPathDispProps.OPTIONS);
		if (fpOptions.contains(FlowPathDispProps.Options.SHOW_AREA_CALCULATION)) {
			Pair<UnitDouble, IGeom> mi = fp.getMultiplierInfo();
			// Flow area geometry is shown only if it is non-empty and the path has a name.
			if (!mi.v2.isEmpty(true) && !fp.getName().equals("")) {
				List<IGeomNode> nodes = new ArrayList<>(2);
				nodes.add(geom);
				nodes.add(GeomNodeUtil.newNode(mi.v2));
				geom = GeomNodeUtil.newNode(nodes);
				
				int numEdges = mi.v2.getNumPrims(2);
				int numFaces = mi.v2.getNumPrims(1);
				// The area geometry is expected to be either lines or faces, never both and never
				// neither.
				assert numEdges != 0 ^ numFaces != 0;
				
				if (numEdges != 0)
					pb.add(new IPrimProps.Edge(FlowPathDispProps.FLOW_AREA_COLOR, 5.0, IPrimProps.DEF_STIPPLE, 0), numEdges);
				if (numFaces != 0)
					pb.add(new IPrimProps.Face(FlowPathDispProps.FLOW_AREA_COLOR, null, 0), numFaces);
			}
		}
		
		return new Pair<>(geom, pb.finalizeProps());
	}

	/**
	 * Generates endpoint geometry incl. connecting line
	 * @param begin
	 * @param end
	 * @param isExterior
	 * @param size
	 * @param connectEndpoints
	 * @return
	 */
	private static List<IGeom> generateGeoms(FlowPath.Connection begin, FlowPath.Connection end, boolean isExterior, double size, boolean connectEndpoints) {
		List<IGeom> geoms = new ArrayList<>();
		
		// Endcaps
		geoms.add(getEndcapShape(isExterior, begin, size));
		geoms.add(getEndcapShape(isExterior, end, size));
		
		if (connectEndpoints) {
			// Line connecting endpoints
			LineSeg lineGeom = new LineSeg(begin.p(), end.p());
			geoms.add(lineGeom);
		}
		
		return geoms;
	}
	
	/**
	 * @param isExterior
	 * @param conn
	 * @param size The size of the object to return
	 * @return An object for rendering the connection
	 */
	private static IGeom getEndcapShape(boolean isExterior, FlowPath.Connection conn, double size) {
		IGeom endCapShape = isExterior ? generateOctahedron() : generateSphere();
		ITransform xform = TransformUtil.translate(conn.p());
		// The endcap is placed at the point, oriented to the connection normal, and scaled by
		// size; the transforms are concatenated in that order.
		xform = xform.concatenate(new MatrixXform(Util.getLocalToWorldXform(new Plane3d(conn.normal(), GeomConstants.PNT3D_ORIGIN))));
		xform = xform.concatenate(TransformUtil.scale(size, size, size));
		return endCapShape.transform(xform.getInfo(), 0);
	}
	
	/**
	 * Generates sphere geometry
	 * @return Geometry, with creases already instanced
	 */
	private static IGeom generateSphere() {
		return cache_sphere.get(() -> {
			int stacks = 6;
			int slices = 6;
			double size = 0.4;
			List<Point3d> verts = new ArrayList<>();
			
			// Top
			verts.add(new Point3d(0, size, 0));
			// Middle
			for (int i = 0; i < stacks - 1; i++) {
				// phi steps from the top pole to the bottom in 6 stacks, so 5 interior rings of 6
				// vertices plus 2 poles give 32 vertices.
				double phi = Math.PI * ((i + 1) / (double) stacks);
				for (int j = 0; j < slices; j++) {
					double theta = 2 * Math.PI * (j / (double) slices);
					Point3d pt = new Point3d(
							Math.cos(theta) * Math.sin(phi) * size,
							Math.cos(phi) * size,
							Math.sin(theta) * Math.sin(phi) * size
					);
					verts.add(pt);
				}
			}
			// Bottom
			verts.add(new Point3d(0, -size, 0));
			
			// Now build index arrays and build geometry
			List<Integer> triFaceIndices = new ArrayList<>();
			List<Integer> creaseSegIndices = new ArrayList<>();
			for (int i = 0; i < slices; i++) {
				int t0 = 0;
				// The top fan uses the pole at index 0 and the first ring at 1..6, wrapping with
				// modulo.
				int t1 = (i + 1) % slices + 1;
				int t2 = i + 1;
				
				triFaceIndices.addAll(Arrays.asList(t0, t1, t2));
				creaseSegIndices.addAll(Arrays.asList(t0, t1, t2, t0));
				
				// The bottom fan uses the last ring, which starts at 1 + 6*4 = 25, and the last
				// vertex as the pole.
				int b0 = i + slices * (stacks - 2) + 1;
				int b1 = (i + 1) % slices + slices * (stacks - 2) + 1;
				int b2 = verts.size() - 1;
				
				triFaceIndices.addAll(Arrays.asList(b0, b1, b2));
				creaseSegIndices.addAll(Arrays.asList(b0, b1, b2, b0));
			}
			for (int j = 0; j < stacks - 2; j++) {
				int j0 = j * slices + 1;
				int j1 = (j + 1) * slices + 1;
				for (int i = 0; i < slices; i++) {
					int i0 = j0 + i;
					int i1 = j0 + (i + 1) % slices;
					int i2 = j1 + (i + 1) % slices;
					int i3 = j1 + i;
					triFaceIndices.addAll(Arrays.asList(i0, i1, i2));
					triFaceIndices.addAll(Arrays.asList(i2, i3, i0));
					
					creaseSegIndices.addAll(Arrays.asList(i0, i1, i1, i2, i2, i3, i3, i0));
				}
			}
			
			Mesh sphere = new Mesh(theUtil.toArray(verts), theUtil.toIntArray(triFaceIndices), (byte) 2, 4);
			Mesh creases = new Mesh(theUtil.toArray(verts), theUtil.toIntArray(creaseSegIndices), (byte) 1, 0);
			IGeom sphereAndCreases = new GeomGroup(Arrays.asList(sphere, creases));
			// The sphere is built around y, and this rotation turns its poles onto z.
			ITransform rot90 = TransformUtil.rotate(1, 0, 0, Math.PI/2);
			return sphereAndCreases.transform(rot90.getInfo(), 0);
		});
	}
	
	/**
	 * Generates an octahedron geometry
	 * @return The geometry
	 */
	private static IGeom generateOctahedron() {
		return s_unitOctahedron.get(() -> {
			// Points
			double size = 0.5;
			Point3d top = new Point3d(0,0,size);
			Point3d bot = new Point3d(0,0,-size);
			Point3d ly = new Point3d(0,size,0);
			Point3d lx = new Point3d(size,0,0);
			
			// Faces and edges
			Point3d v1 = lx, v2 = ly, v3 = Util3D.scale(lx, -1), v4 = Util3D.scale(ly, -1);
			// The top and bottom apexes go at indices 4 and 5 after the four equator vertices.
			int itop = 4, ibot = 5;
			Point3d[] verts = new Point3d[] {v1, v2, v3, v4, null, null};
			verts[itop] = top;
			verts[ibot] = bot;
			
			List<Integer> ixes = new ArrayList<>();
			TriConsumer<Integer,Integer,Integer> addTri = (first, second, third) -> {
				ixes.add(first);
				ixes.add(second);
				ixes.add(third);
			};
			
			for (int i = 0; i < 4; i++) {
				int j = (i + 1) % 4;
				addTri.accept(itop, i, j);
				addTri.accept(ibot, j, i);
			}
			
			Mesh m = new Mesh(verts, theUtil.toIntArray(ixes), (byte) 2);
			Mesh outlines = m.generateOutlines();
			return new GeomGroup(Arrays.asList(m, outlines));
		});
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Always transforms the endpoints directly
	 */
	public IGeom transform(TransformInfo ti, int hints) {
		// An identity transform returns this without a copy.
		if (ti.isIdentity())
			return this;

		ITransform.ITransformer xformer = ti.getTransformer();
		// The transformed copy drops the room and wall on both ends, so only positions and normals
		// survive.
		return new FlowPathGeometry(
			d_initType,
			new FlowPath.Connection(xformer.transformNew(begin.p()), xformer.transformNew(begin.normal()), null, null),
			new FlowPath.Connection(xformer.transformNew(end.p()), xformer.transformNew(end.normal()), null, null),
			d_isExterior,
			d_isVertical,
			d_size
		);
	}
	
	/**
	 * Handle shared functionality
	 */
	private static abstract class AHandle implements IHandle {
		/**
		 * Whether this handle moves the first endpoint
		 */
		protected final boolean d_point1;
		
		/**
		 * Current value of geometry, assuming user clicks
		 * 
		 * Never null
		 */
		private FlowPathGeometry d_geom;
		
		/**
		 * Original value of geometry
		 * 
		 * Never null
		 */
		private final FlowPathGeometry d_originalGeom;
		
		public AHandle(FlowPathGeometry geom, boolean point1) {
			d_geom = geom;
			d_originalGeom = geom;
			d_point1 = point1;
		}
		
		/**
		 * Handles are equal by class and by which endpoint they move; the geometry is ignored.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == this)
				return true;
			if (obj == null || !getClass().equals(obj.getClass()))
				return false;
			
			AHandle handle = (AHandle) obj;
			return d_point1 == handle.d_point1;
		}
		
		@Override
		public IGeomNode getGeom() {
			IGeom geom = FlowPathGeometry.getEndcapShape(d_geom.d_isExterior, d_point1 ? d_geom.begin : d_geom.end, d_geom.d_size);
			return GeomNodeUtil.newNode(geom);
		}
		
		/**
		 * @return The size of the rendering volume
		 */
		protected double getSize() {
			return d_originalGeom.d_size;
		}
		
		/**
		 * Gets the other flow path connection(the one that isn't this handle)
		 * @return The other connection
		 */
		protected Connection getOtherConn() {
			// The other end is always read from the original geometry, so it stays fixed while
			// this handle is dragged.
			return d_point1 ? d_originalGeom.end : d_originalGeom.begin;
		}
		
		/**
		 * Gets the projection plane through this or the other endpoint
		 * @param projectionDir The plane normal, or null for a horizontal plane
		 * @param alignWithThisConn Whether to pass through this handle's endpoint
		 * @return The plane
		 */
		protected Plane3d getProjectionPlane(Vector3d projectionDir, boolean alignWithThisConn) {
			// With alignWithThisConn false the plane passes through the other endpoint, as in
			// snapRay; true passes through this handle's own endpoint, as in the projection
			// fallback.
			FlowPath.Connection base = alignWithThisConn ? (d_point1 ? d_originalGeom.begin : d_originalGeom.end) : (d_point1 ? d_originalGeom.end : d_originalGeom.begin);
			if (projectionDir != null)
				return new Plane3d(projectionDir, base.p());
			else
				// Default to a horizontal plane
				return new Plane3d(GeomConstants.VEC3D_ZPOS, base.p());
		}
		
		/**
		 * @return Whether we should desire an exterior connection
		 */
		protected boolean isDesiredExterior() {
			return d_originalGeom.isDesiredExterior();
		}
		
		/**
		 * @return Whether we should desire a vertical connection
		 */
		protected Optional<Boolean> isDesiredVertical() {
			return d_originalGeom.isDesiredVertical();
		}
		
		/**
		 * Implementation of the modification of a single endpoint
		 * @param previous The previous value
		 * @param constraintInfo
		 * @param newLoc Position in world coordinates of operation
		 * @return The new geometry
		 * @throws ManipException On failure to modify
		 */
		protected abstract FlowPathGeometry modifyImpl(FlowPathGeometry previous, IsectInfo constraintInfo, Point3d newLoc) throws ManipException;
		
		/**
		 * Does nothing
		 */
		public void begin(Point3d handleLoc, ISnapConstraint constraint) {
			
		}
		
		/**
		 * Delegates to {@link #modifyImpl(FlowPathGeometry, IsectInfo, Point3d)} and stores result
		 */
		public Object modify(IsectInfo constraintInfo, Point3d newLoc) throws ManipException {
			// Each modify works from the original geometry, not the last result, so repeated drag
			// events do not accumulate changes; d_geom only holds the latest result for end().
			d_geom = modifyImpl(d_originalGeom, constraintInfo, newLoc);
			return d_geom;
		}
		
		/**
		 * @return Current value of geometry, assuming user clicks
		 */
		public Object end() {
			return d_geom;
		}
	}
	
	/**
	 * Handle for flow paths
	 */
	private static class Handle extends AHandle {
		public Handle(FlowPathGeometry geom, boolean point1) {
			super(geom, point1);
		}

		@Override
		public ISnapConstraint getConstraint(Point3d handleLoc) {
			Optional<Boolean> vertical = isDesiredVertical();
			// An undecided vertical state is treated as non-vertical here, so the interior or
			// exterior constraint applies.
			if (vertical.orElse(false)) {
				EvdatorData vd = EvdatorApp.getAppData();
				if (vd == null)
					return null;
				return getVerticalConstraint(vd);
			} else {
				if (isDesiredExterior()) {
					return new ExteriorConstraint();
				} else {
					return new ConnectionConstraint();
				}
			}
		}
		
		/**
		 * @param vd Application data instance
		 * @return A constraint for vertical connections
		 */
		private ISnapConstraint getVerticalConstraint(EvdatorData vd) {
			Predicate<IsectInfo> snapFilter = getVerticalSnapFilter(vd);
			return new RoomSnapConstraint(vd, null, getVerticalRoomFilter(), snapFilter);
		}
		
		/**
		 * @param vd Application data instance
		 * @return A constraint filter for vertical snaps
		 */
		private Predicate<IsectInfo> getVerticalSnapFilter(EvdatorData vd) {
			return new CachedPredicate<>(isect -> {
				// Hits without a face normal, such as edge or vertex hits, cannot give a
				// connection normal.
				if (isect.getFaceNormal == null)
					return false;
				
				if (isect.obj instanceof ISchematicRoom room) {
					try (ReadLock lock = vd.lockRead()) {
						return testVerticalLoc(vd, room, isect.isectPoint);
					}
				} else {
					return false;
				}
			});
		}
		
		/**
		 * Performs checks common to all interior/exterior connections for verticals
		 * @param vd Application data instance
		 * @param room The room to check
		 * @return Whether the given room is a valid option for the vertical connection
		 */
		private boolean testVerticalLoc(EvdatorData vd, ISchematicRoom room, Point3d p) {
			GeomUtil.FindResult roomBelow = FlowPathUtil.findRoomBelow(vd, room, p);
			// With no room below, the room is paired with itself; getZones decides whether that
			// pairing is valid.
			Pair<ISchematicRoom, ISchematicRoom> zones = FlowPath.getZones(room, roomBelow != null ? roomBelow.room : room, null, null, true);
			if (zones.equals(FlowPath.INVALID_ZONES))
				return false;
			
			boolean exterior = FlowPath.isExterior(zones);
			// A vertical location only counts if its interior or exterior nature matches what this
			// path wants.
			if (exterior != isDesiredExterior())
				return false;
			return true;
		}
		
		/**
		 * @return Room filter for vertical constraint
		 */
		private BiPredicate<? super ISchematicRoom, ? super IComponent> getVerticalRoomFilter() {
			return (room, component) -> 
				component instanceof ISchematicRoom.ICeilingComponent ||
				component instanceof ISchematicRoom.IFloorComponent
			;
		}
		
		/**
		 * @param conn The connection
		 * @return A face intersection at the connection's location
		 */
		private static IsectInfo toIsect(FlowPath.Connection conn) {
			return toIsect(conn.comp(), conn.wall(), conn.normal(), conn.p());
		}
		
		/**
		 * @param room The intersected room
		 * @param comp The intersected room component
		 * @param normal Face normal at the intersection
		 * @param p Intersection location
		 * @return A face intersection carrying the component as element
		 */
		private static IsectInfo toIsect(ISchematicRoom room, IComponent comp, Vector3d normal, Point3d p) {
			IPropertySet elems = Elements.newElements();
			elems.setIfNotDefault(ISchematicRoom.COMPONENT_ELEMENT, new ElementUniform(comp));
			return new IsectInfo(GeomType.FACE, room, p, null, () -> normal, new Elements.PrimElements(elems, 0), null, null);
		}

		/**
		 * Constraint for exterior connections
		 */
		private class ExteriorConstraint implements ISnapConstraint {
			@Override
			public Pair<Point3d, Collection<IsectInfo>> snapRay(Runnable validateProgress, Vector3d viewDir, Point3d rayBegin, Vector3d rayDir) {
				// Do conventional intersection for location, plus try to snap
				EvdatorData vd = EvdatorApp.getAppData();
				if (vd == null)
					return null;
				
				Plane3d projPlane = getProjectionPlane(viewDir, false);
				Point3d isect = Inter3D.rayPlaneIntersection(rayBegin, rayDir, projPlane, 1.0e-9);
				if (isect == null)
					return null;
				
				Collection<IsectInfo> isects = snapPoint(validateProgress, isect);
				if (isects.isEmpty())
					return null;
				return new Pair<>(isect, isects);
			}
			
			/**
			 * @param validateProgress
			 * @param room
			 * @return Whether a location is shared between two multiple rooms
			 * e.g., co-located walls
			 */
			private boolean isSharedLocation(EvdatorData vd, Runnable validateProgress, ISchematicRoom room, Point3d p) {
				try {
					try (ReadLock lock2 = vd.lockRead()) {
						// The search throws CancellationException to stop at the first other room
						// whose found point lies within 1e-6 of p; the exception is the "shared"
						// result, and normal completion means not shared.
						GeomUtil.findRooms(vd, p, 1, validateProgress, (GeomUtil.FindResult fr) -> {
							if (fr.room != room && fr.p.epsilonEquals(p, 1.0e-6))
								throw new CancellationException();
						});
					}
				} catch (CancellationException e) {
					return true;
				}
				
				return false;
			}
			
			@Override
			public Collection<IsectInfo> snapPoint(Runnable validateProgress, Point3d p) {
				EvdatorData vd = EvdatorApp.getAppData();
				if (vd == null)
					return List.of();
				
				try (ReadLock lock = vd.lockRead()) {
					// Find near locations
					List<GeomUtil.FindResult> results = new ArrayList<>();
					GeomUtil.findRooms(vd, validateProgress, p, getSize() + 1.0e-6, 0, (ISchematicRoom zone) -> {
						return zone.getType().hasWalls;
					}, new TypeFilter(ISchematicRoom.IWallComponent.class), results::add);
					// Closest candidates come first, so callers taking the first result get the
					// nearest snap.
					results.sort((GeomUtil.FindResult search1, GeomUtil.FindResult search2) -> {
						return Double.compare(search1.p.distanceSquared(p), search2.p.distanceSquared(p));
					});
					validateProgress.run();
	
					// Produce IsectInfos
					Function<FindResult, Connection> toConnection = new CachedFunction<>(roomLoc -> {
						validateProgress.run();
						assert roomLoc.getWall().isPresent();
						// Shared wall locations are rejected for exterior paths, because a wall
						// shared by two rooms is not on the outside.
						return isSharedLocation(vd, validateProgress, roomLoc.room, roomLoc.p) ? null :
							new FlowPath.Connection(roomLoc.p, roomLoc.faceNormal, roomLoc.room, roomLoc.getWall().orElse(null));
					});
					Supplier<Stream<IsectInfo>> getIsects = () -> results.stream()
						.map(toConnection)
						.filter(newConn -> newConn != null)
						.map(conn -> {
							validateProgress.run();
							return toIsect(conn);
						})
					;
					Collection<IsectInfo> result = theUtil.asCollection(getIsects);
					if (!result.isEmpty())
						return result;
					
					// Alternatively, if not already vertical fall back to vertical wall
					Optional<Boolean> vertical = isDesiredVertical();
					// An empty Optional means the path is flagged vertical but lacks a valid
					// connection, so vertical snapping is still worth trying. A definite true or
					// false skips the fallback.
					if (vertical.isEmpty()) {
						ISnapConstraint verticalConstraint = getVerticalConstraint(vd);
						return verticalConstraint.snapPoint(validateProgress, p);
					}
					
					return List.of();
				}
			}
			
			@Override
			public Collection<IsectInfo> snapPoint(Runnable validateProgress, Collection<IsectInfo> snaps, Vector3d projectionDir) {
				EvdatorData vd = EvdatorApp.getAppData();
				if (vd == null)
					return List.of();
				
				// Basic filter
				Optional<Boolean> vertical = isDesiredVertical();
				// Vertical snaps pass only while verticality is undecided; otherwise only
				// horizontal wall hits are accepted.
				Predicate<IsectInfo> verticalTester = vertical.isEmpty() ? getVerticalSnapFilter(vd) : Predicates.alwaysFalse();
				
				Predicate<IsectInfo> horizontalTester = new CachedPredicate<>(isect -> {
					if (isect.obj instanceof ISchematicRoom room && room.getType().hasWalls && isect.getFaceNormal != null) {
						if (RoomUtil.getWall(isect.elements).isPresent()) {
							try (ReadLock lock = vd.lockRead()) {
								ISchematicRoom.IWallComponent wall = RoomUtil.getWall(isect.elements).orElse(null);
								assert wall != null;
								return !isSharedLocation(vd, validateProgress, room, isect.isectPoint);
							}
						}
					}
					
					return false;
				});
				
				Collection<IsectInfo> fromIsects = theUtil.asCollection(() -> snaps.stream().filter(Predicates.or(horizontalTester, verticalTester)));
				if (!fromIsects.isEmpty())
					return fromIsects;
				
				// Otherwise, project onto the plane and snap from there
				Plane3d testPlane = getProjectionPlane(projectionDir, true);
				Function<IsectInfo, Collection<IsectInfo>> findNearest = new CachedFunction<>(isect -> {
					try (ReadLock lock = vd.lockRead()) {
						Supplier<Point3d> getTestPoint = () -> {
							if (projectionDir != null) {
								Point3d p = Inter3D.linePlaneIntersection(isect.isectPoint, projectionDir, testPlane, 1.0e-9);
								if (p != null)
									return p;
							}
							
							return testPlane.projectOntoPlane(isect.isectPoint);
						};
						Point3d testPoint = getTestPoint.get();						
						Collection<IsectInfo> fromPoint = snapPoint(validateProgress, testPoint);
						return fromPoint;
					}
				});
				
				// Each raw snap is projected onto the plane through this handle's endpoint and
				// snapped again from there; results from all snaps are merged.
				return theUtil.asCollection(() -> snaps.stream()
					.map(findNearest)
					.flatMap(c -> c.stream())
					.filter(isect -> isect != null)
				);
			}
			
			@Override
			public ISnapConstraint transform(Matrix4d xform) {
				return this;
			}
		}
		
		/**
		 * Constraint for interior connections
		 * 
		 * It is also the fallback when there is no vertical or exterior constraint
		 */
		private class ConnectionConstraint implements ISnapConstraint {
			@Override
			public Pair<Point3d, Collection<IsectInfo>> snapRay(Runnable validateProgress, Vector3d viewDir, Point3d rayBegin, Vector3d rayDir) {
				// Do conventional intersection for location, plus try to snap
				EvdatorData vd = EvdatorApp.getAppData();
				if (vd == null)
					return null;
				
				Plane3d projPlane = getProjectionPlane(viewDir, false);
				Point3d isect = Inter3D.rayPlaneIntersection(rayBegin, rayDir, projPlane, 1.0e-9);
				if (isect == null)
					return null;
				
				Collection<IsectInfo> isects = snapPoint(validateProgress, isect);
				if (isects.isEmpty())
					return null;
				return new Pair<>(isect, isects);
			}

			/**
			 * Find an intersection with a wall between the other connection and the test point
			 * @param md App instance
			 * @param requiredRoom
			 * @param testPoint
			 * @return
			 */
			private Connection findWallIsect(
					EvdatorData md, Runnable validateProgress, ISchematicRoom requiredRoom, Point3d testPoint
			) {
				Connection otherConn = getOtherConn();
				Connection[] result = new Connection[] { null };
				
				// CancellationException here only stops the wall search at the first wall that
				// gives a valid connection; result[0] is already set when it is thrown.
				try {
					FlowPathUtil.findWallsBetweenPoints(md, validateProgress, false, otherConn.p(), testPoint, (testRoom,testWall) -> {
						// With a requiredRoom, walls of any other room are skipped; null accepts
						// every room.
						if(requiredRoom != null && testRoom != requiredRoom)
							return false;
						return true;
					}, wallIsect -> {
						Connection newConn = new Connection(wallIsect.isect(), wallIsect.wall().getNormal(), wallIsect.room(),
								wallIsect.wall());
						Pair<Connection, Connection> validated = FlowPathUtil.validateConnection(md, validateProgress, newConn, otherConn, false);
						if (validated == null)
							return;
						
						result[0] = newConn;
						throw new CancellationException();
					});
				} catch(CancellationException e) {}
				
				validateProgress.run();
				return result[0];
			}
			
			@Override
			public Collection<IsectInfo> snapPoint(Runnable validateProgress, Point3d p) {
				EvdatorData vd = EvdatorApp.getAppData();
				if (vd == null)
					return List.of();
				
				try (ReadLock lock = vd.lockRead()) {
					Connection otherConn = getOtherConn();
					
					// Find near locations
					List<GeomUtil.FindResult> results = new ArrayList<>();
					// The search radius is the endcap size plus 1e-6 so points on the edge of the
					// rendered endcap still count. Only rooms whose type has walls are searched.
					GeomUtil.findRooms(vd, validateProgress, p, getSize() + 1.0e-6, 0, (ISchematicRoom room) -> {
						return room.getType().hasWalls;
					}, Predicates.alwaysTrue(), results::add);
					
					// Order search results
					results.sort((GeomUtil.FindResult search1, GeomUtil.FindResult search2) -> {
						return Double.compare(search1.p.distanceSquared(p), search2.p.distanceSquared(p));
					});
					validateProgress.run();
					
					// Produce IsectInfos
					// First, see if the given results match up with a valid connection	
					Function<GeomUtil.FindResult, FlowPath.Connection> toConnection = new CachedFunction<>(roomLoc -> {
						validateProgress.run();
						try (ReadLock lock2 = vd.lockRead()) {
							IWallComponent wall = roomLoc.getWall().orElse(null);
							FlowPath.Connection newConn = new FlowPath.Connection(roomLoc.p, roomLoc.faceNormal, roomLoc.room, wall);
							
							// A wall point is accepted if the far end has no component, if the
							// point lies on a wall shared with another room, or if a full flow
							// path to the far end validates. Each test is tried in that order, the
							// cheapest first.
							if (wall != null) {
								
								// Wall locations are allowed if:
								// 1) the other end is empty 
								// 2) the intersection point is co-located with another wall (shared wall case)
								// 3) there's a valid flow path using the given connection
								if (otherConn.comp() == null)
									return newConn;
								
								FlowPath.Connection sharedConn = FlowPathUtil.findSharedWallLocation(vd, validateProgress, roomLoc.room, roomLoc.p);
								if (sharedConn != null)
									return newConn;
	
								Pair<FlowPath.Connection, FlowPath.Connection> validated = FlowPathUtil.validateConnection(vd, validateProgress, newConn, otherConn, false);
								if (validated == null)
									return null;
								
								return newConn;
							} else {
								// A point that is not on a wall is accepted as a vertical end only
								// while verticality is undecided and the room pair is valid;
								// otherwise the nearest valid wall between the ends is searched
								// instead.
								if (isDesiredVertical().isEmpty() && testVerticalLoc(vd, roomLoc.room, roomLoc.p)) {
									return newConn;
								} else {
									return findWallIsect(vd, validateProgress, roomLoc.room, roomLoc.p);
								}
							}
						}
					});
					Collection<IsectInfo> result = theUtil.asCollection(() -> results.stream()
						.map(toConnection)
						.filter(newConn -> newConn != null)
						.map(conn -> {
							validateProgress.run();
							return toIsect(conn);
						})
					);
					if (!result.isEmpty())
						return result;
					validateProgress.run();

					// Alternatively, fall back to a wall between the endpoints
					FlowPath.Connection wallIsect = findWallIsect(vd, validateProgress, null, p);
					if (wallIsect != null) {
						return List.of(toIsect(wallIsect));
					}
					
					// Otherwise, no points to snap to
					return List.of();
				}
			}

			@Override
			public Collection<IsectInfo> snapPoint(Runnable validateProgress, Collection<IsectInfo> snaps, Vector3d projectionDir) {
				EvdatorData vd = EvdatorApp.getAppData();
				if (vd == null)
					return List.of();
				
				// How this works:
				// 1) Try for a valid endpoint at a connection within snapping distance
				// 2) Try for a point on the closest plane

				// Only connections are valid, for the rest don't return a result(so search falls back on projection)
				Function<IsectInfo, IsectInfo> validSnapMapper = new CachedFunction<>(isect -> {
					if (isect.obj instanceof ISchematicRoom room && isect.getFaceNormal != null) {
						IWallComponent wall = RoomUtil.getWall(isect.elements).orElse(null);
						if (wall != null) {
							try (ReadLock lock = vd.lockRead()) {
								Connection otherConn = getOtherConn();
								if (otherConn.comp() == null)
									// If other endpoint is empty, valid
									return isect;
									
								FlowPath.Connection sharedConn = FlowPathUtil.findSharedWallLocation(vd, validateProgress, room, isect.isectPoint);
								if (sharedConn != null)
									return isect;
								
								Connection newConn = new Connection(isect.isectPoint, isect.getFaceNormal.get(), room, wall);
								Pair<Connection, Connection> validated = FlowPathUtil.validateConnection(vd, validateProgress, newConn, otherConn, false);
								return validated != null ? isect : null;
							}
						} else {
							if (isDesiredVertical().isEmpty() && testVerticalLoc(vd, room, isect.isectPoint)) {
								return isect;
							} else {
								return null;
							}
						}
					} else {
						return null;
					}
				});
				
				Collection<IsectInfo> result = theUtil.asCollection(() -> snaps.stream()
					.map(validSnapMapper)
					.filter(isect -> isect != null)
				);
				if (!result.isEmpty())
					return result;

				// Otherwise, project onto the plane and snap from there
				Plane3d testPlane = getProjectionPlane(projectionDir, true);
				Function<IsectInfo, Collection<IsectInfo>> noSnapMapper = new CachedFunction<>(isect -> {
					validateProgress.run();
					try (ReadLock lock = vd.lockRead()) {
						Supplier<Point3d> getTestPoint = () -> {
							if (projectionDir != null) {
								Point3d p = Inter3D.linePlaneIntersection(isect.isectPoint, projectionDir, testPlane, 1.0e-9);
								if (p != null)
									return p;
							}
							
							return testPlane.projectOntoPlane(isect.isectPoint);
						};
						Point3d testPoint = getTestPoint.get();						
						Collection<IsectInfo> fromPoint = snapPoint(validateProgress, testPoint);
						return fromPoint;
					}
				});
				
				return theUtil.asCollection(() -> snaps.stream()
					.map(noSnapMapper)
					.flatMap(c -> c.stream())
					.filter(isect -> isect != null)
				);
			}
			
			@Override
			public ISnapConstraint transform(Matrix4d xform) {
				return this;
			}
		}
		
		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter() {
			return new Pair<>(SnapMode.FILTERED_TWO_PASS, new DefaultFilter());
		}

		@Override
		protected FlowPathGeometry modifyImpl(FlowPathGeometry previous, IsectInfo constraintInfo, Point3d snappedPos) throws ManipException {
			EvdatorData vd = EvdatorApp.getAppData();
			if (vd == null)
				throw new ManipException();
			
			assert constraintInfo != null;
			// The assert is disabled in production builds, so the explicit check still guards
			// against a null intersection.
			if (constraintInfo == null)
				throw new ManipException();
			
			if(constraintInfo.obj instanceof ISchematicRoom room && constraintInfo.getFaceNormal != null) {
				Optional<IComponent> comp = constraintInfo.elements.getElement(ISchematicRoom.COMPONENT_ELEMENT);
				if (comp.isEmpty())
					throw new ManipException();
				
				// Handle vertical connections
				if (comp.get() instanceof ISchematicRoom.ICeilingComponent || comp.get() instanceof ISchematicRoom.IFloorComponent) {
					Connection newConn = new Connection(snappedPos, constraintInfo.getFaceNormal.get(), room, null);
					return new FlowPathGeometry(previous.d_initType, newConn, newConn, isDesiredExterior(), true, previous.d_size);
				}
				
				IWallComponent wall = theUtil.cast(comp, ISchematicRoom.IWallComponent.class).orElse(null);
				assert wall != null : "Encountered unsupported zone element in manipulation.";
				if (wall == null)
					throw new ManipException();
				
				Connection newConn = new Connection(snappedPos, constraintInfo.getFaceNormal.get(), room, wall);
				// An exterior path has one real location, so both ends get the same connection and
				// no elevation or shared-wall handling is done.
				if (isDesiredExterior())
					return new FlowPathGeometry(previous.d_initType, newConn, newConn, true, false, previous.d_size);
				
				Connection[] conns = new Connection[] { newConn, getOtherConn() };
				// A point on a wall shared with another room replaces the far end with the
				// matching connection on that other room, so the path runs through the shared wall
				// instead of to the original far end.
				FlowPath.Connection sharedConn = FlowPathUtil.findSharedWallLocation(vd, () -> {}, room, snappedPos);
				if (sharedConn != null) {
					conns[1] = sharedConn;
				}
				// conns[0] must become begin, so when the second handle is dragged the new
				// connection goes to index 1 and the other end to index 0.
				if (!d_point1) {
					theUtil.swap(conns, 0, 1);
				}
				
				// Elevation is only adjusted when both ends sit on a room component; an end with
				// no component has no elevation to reconcile. The new connection's z is the
				// reference elevation passed to the adjustment.
				if (conns[0].comp() != null && conns[1].comp() != null) {
					UnitDouble elev = new UnitDouble(newConn.p().z, Geometry.LENGTH_UNIT);
					FlowPathUtil.AdjustedElevation adjusted = FlowPathUtil.adjustElevation(elev, conns[0], conns[1]);
					conns[0] = adjusted.c1();
					conns[1] = adjusted.c2();
				}
				
				// Check to make sure connections were not swapped
				if (previous.begin.comp() != previous.end.comp()) {
					if (previous.begin.comp() == conns[1].comp() && previous.end.comp() == conns[0].comp()) {
						theUtil.swap(conns, 0, 1);
					}
				}

				return new FlowPathGeometry(previous.d_initType, conns[0], conns[1], false, false, previous.d_size);
			}
			
			throw new ManipException();
		}
	}
}
