/*
 * Static helpers for building and checking flow paths between schematic rooms. Level lookups
 * resolve floors by their position in the data's floor list, and that index order is what "below"
 * and "above" mean for the zone searches. validateConnection relies on findWallsBetweenPoints to
 * reject connections whose straight line crosses another wall. extrudeModelsTowards, extrudeModel
 * and transformFace build prisms that getFaceForLengthandAreaCalc intersects with a base model to
 * pick the face used for area and length. Several methods read floors and the spatial locator from
 * the global application data, which must be loaded before they are called.
 */
package evdator.feature.flowpaths;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.LineSegRTreeTest;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.NmtUtil;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Pair;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.RoomUtil;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.geom.GeomUtil;
import evdator.geom.Geometry;

public class FlowPathUtil {

	/**
	 * Group array shared by every element sliceInterWall tags as wall geometry; because one
	 * instance is shared, its contents must never be changed.
	 */
	protected static final int[] GROUPS_0 = new int[] { 0 };
	
	/**
	 * Returns false when either room is null or has no level, even when both lack a level.
	 */
	public static boolean shareLevel(ISchematicRoom r1, ISchematicRoom r2) {
		Floor floor1 = getLevel(r1);
		Floor floor2 = getLevel(r2);
		if (floor1 != null && floor2 != null)
			return floor1.equals(floor2);
		return false;
	}
	
	public static boolean isOnLevel(ISchematicRoom r1, Floor level) {
		Floor toCheck = getLevel(r1);
		if (toCheck != null && level != null)
			return toCheck.equals(level);
		return false;
	}
	
	/** Return the floor the room is on, or null if obj is null or has no level.
	 */
	public static Floor getLevel(ISchematicRoom obj) {
		if (obj == null) return null;
		return obj.getLevel();
	}
	
	/**
	 * Scans the flattened floors and returns the one whose list index equals index. A negative
	 * index returns null before the app data is touched, and an index past the end also yields
	 * null. For example, getRoomsBelow passes -1 for the lowest floor and gets null back.
	 */
	public static Floor getLevel(int index) {
		if (index < 0) return null;
		// Throws NullPointerException if no application data is loaded.
		EvdatorData md = Objects.requireNonNull(EvdatorApp.getAppData());
		for (Floor floor : md.floors.flatten(Floor.class)) {
			if (md.floors.indexOf(floor) != index) continue;
			return floor;
		}
		return null;
	}
	
	/**
	 * Collects hits near pos1 that lie on a wall of some other room, then keeps the one closest to
	 * pos1 and wraps its point, face normal, room and wall in a Connection. Returns null when no
	 * such hit exists. validateProgress runs for each hit and each comparison, so an exception it
	 * throws ends the search.
	 */
	public static FlowPath.Connection findSharedWallLocation(EvdatorData vd, Runnable validateProgress, ISchematicRoom room1, Point3d pos1) {
		List<GeomUtil.FindResult> veryNearRooms = new ArrayList<GeomUtil.FindResult>();
		GeomUtil.findRooms(vd, pos1, 1, ()->{}, loc->{
			validateProgress.run();
			if (loc.room != room1 && loc.getWall().isPresent())
				veryNearRooms.add(loc);
		});
		// Comparing squared distances gives the same order as true distances without computing
		// square roots.
		GeomUtil.FindResult nearRoom = veryNearRooms.stream().min((near1, near2) -> {
			validateProgress.run();
			return Double.compare(near1.p.distanceSquared(pos1), near2.p.distanceSquared(pos1));
		}).orElse(null);
		
		if (nearRoom != null)
			return new FlowPath.Connection(nearRoom.p, nearRoom.faceNormal, nearRoom.room, nearRoom.getWall().get());
		return null;
	}							

	public record WallIntersection(ISchematicRoom room, ISchematicRoom.IWallComponent wall, Point3d isect){}

	/**
	 * Reports every wall, accepted by filter, that the segment p1–p2 crosses. Rooms without walls
	 * are excluded. The locator first narrows the search to rooms whose boxes the segment touches;
	 * each room's primitives are then tested, and only primitives that belong to a wall are
	 * intersected. walls may be called several times, including for the same wall if several of
	 * its primitives are hit.
	 */
	public static void findWallsBetweenPoints(EvdatorData vd, Runnable validateProgress, boolean includeHidden, Point3d p1, Point3d p2, BiPredicate<ISchematicRoom, ISchematicRoom.IWallComponent> filter, Consumer<? super WallIntersection> walls) {
		Vector3d lineDir = Util3D.vector(p1, p2);
		// lineDir is normalized in place and its former length is returned. That length both stops
		// the search for coincident points and bounds the ray below.
		double lineLen = Util3D.safeNormalize(lineDir, 1e-9);
		// Identical endpoints produce no callbacks. validateConnection depends on this when it
		// collapses conn2 onto conn1.
		if (lineLen == 0.0d) return;

		EvdatorData md = Objects.requireNonNull(EvdatorApp.getAppData());
		// This instance is reused for the per-room primitive search, while the locator receives
		// its own copy.
		ITest<AABox>test = new LineSegRTreeTest(p1, p2);
		md.geomLocation.getLocator().find(
				new LineSegRTreeTest(p1, p2),
				ISchematicRoom.class,
				r->r.getType().hasWalls,
				includeHidden ? 1 : 0,
				room->{
					room
						.getGeom()
						.find(
								test,
								(IGeomNode.FoundPrimitive fprim, Containment ctmt)->{
									validateProgress.run();
									
									// Only walls can turn the line of sight onto an invalid connection.
									Optional<ISchematicRoom.IWallComponent> wall = RoomUtil.getWall(fprim.elements);
									if (wall.isEmpty()) return;
									if (!filter.test(room, wall.get())) return;
									
									IPolygon poly = wall.get().toPoly(room);
									Plane3d plane = poly.getPlaneIfValid(true);
									// Wall polygons without a valid plane cannot be intersected
									// and are skipped.
									if (plane == null) return;
									
									// A unit direction plus lineLen describe the segment from p1
									// toward p2.
									Point3d isect = PolyUtil.isectPolyRay(poly, plane, p1, lineDir, lineLen);
									if (isect != null)
										walls.accept(new WallIntersection(room, wall.get(), isect));
								});
				});
		
	}

	/** Check if a connection is valid. If valid, return the connections that can be linked together.
	 *
	 */
	public static Pair<FlowPath.Connection, FlowPath.Connection> validateConnection(EvdatorData vd, Runnable validateProgress, FlowPath.Connection conn1, FlowPath.Connection conn2, boolean ambientAllowed) {
		// Connections on different levels, or with a missing level, are collapsed onto conn1. The
		// equal-wall branch then returns null unless ambientAllowed is set, in which case the
		// result is (conn1, conn1).
		if (!FlowPathUtil.shareLevel(conn1.comp(), conn2.comp()))
			conn2 = conn1;
		
		if (conn1.wall().equals(conn2.wall())) {
			if (!ambientAllowed) return null;
			// Connections on the same wall are allowed but must be ambient connections, so we
			// reset the second.
			conn2 = conn1;
		} else if (conn1.comp() == conn2.comp())
			return null;

		
		// Scan to make sure no walls are between the two. If there are then the
		// connection is invalid.
		try {
			// These final copies are needed because conn2 may have been reassigned above and
			// lambdas need effectively final values.
			FlowPath.Connection c1 = conn1, c2 = conn2;
			// Walls of the two end connections are excluded so the endpoints' own walls do not
			// count as blocking.
			FlowPathUtil.findWallsBetweenPoints(vd, validateProgress, true, conn1.p(), conn2.p(),
				(room, w) -> !w.equals(c1.wall()) && !w.equals(c2.wall()),
				isect -> {
					// Throwing stops the locator at the first blocking wall. A
					// CancellationException thrown by validateProgress is caught by the same
					// handler and also yields null.
					throw new CancellationException();
				});
		} catch (CancellationException cancel) {
			return null;
		}
		return new Pair<>(conn1, conn2);
	}

	/**
	 * Returns the valid flow paths of comp whose end on comp resolves, through path.get, to wall.
	 */
	public static List<FlowPath> getFlowPaths(ISchematicRoom comp, ISchematicRoom.IWallComponent wall) {
		List<FlowPath>result = new ArrayList<>();
		for (FlowPath path : comp.getConnections(FlowPath.class)) {
			if (!path.isValid()) continue;
			FlowPath.ConnectionProps props = path.getConnection(comp);
			// When assertions are disabled, the explicit null test still skips such a path.
			assert props != null;
			if (props == null || !wall.equals(path.get(props.wall))) continue;
			result.add(path);
		}
		return result;
	}

	/** Intersect slice with the wall of room and return the longest edge shared by both
	 * as a line segment.
	 *
	 * @param slice The polygon to intersect
	 * @param room Room containing the wall
	 * @param wall the wall with this polygon
	 * @return The intersection line segment, or null if there is none.
	 */
	public static LineSeg sliceInterWall(IPolygon slice, ISchematicRoom room, ISchematicRoom.IWallComponent wall) {
		// Builds a model of the wall with all its faces, edges and vertices in group 0, then adds
		// slice as a group 1 face. Edges in both groups lie on both shapes, and the longest of
		// them by curve length is returned.
		Pair<Model, Face>nmt = wall.toNmt(room, true);
		Model model = nmt.v1;
		model.getFaces().forEach(f->f.groups=GROUPS_0);
		model.getEdges().forEach(e->e.groups=GROUPS_0);
		model.getVerts().forEach(v->v.groups=GROUPS_0);
		model.addPolygonFace(1, slice.getPlane(true), PolyUtil.getLoop(slice, 0, false));
		return model.getEdges(e->e.partOfGroup(0) && e.partOfGroup(1))
				.stream()
				.<Edge>max((e1, e2)->Double.compare(e1.curve.length(), e2.curve.length()))
				.map(e->new LineSeg(e.v1.loc, e.v2.loc))
				.orElse(null);
	}
	
	/**
	 * Returns the largest magnitude, not the signed value; for example, absMax(-3, 2) is 3. An
	 * empty argument list throws ArrayIndexOutOfBoundsException.
	 */
	public static double absMax(double ...vals) {
		double max = Math.abs(vals[0]);
		for (int i = 1; i < vals.length; i++)
			if (Math.abs(vals[i]) > max)
				max = Math.abs(vals[i]);
		return max;
	}

	/**
	 * Rebuilds a face in a new model after applying xform. Vertex-only loops are skipped, and the
	 * identity set adds each edge curve once even when two edge uses share it. Returns the new
	 * model's first face, or null if none was made.
	 */
	public static Face transformFace(Face original, Matrix4d xform) {
		List<IParametric3D>boundary = new ArrayList<>();
		Set<Edge>closedEdges = new IdentityHashSet<>();
		for (FaceLoop loop : original.edgeLoops) {
			if (loop.vert != null)
				continue;

			for (EdgeUse eu : loop.edges) {
				if (!closedEdges.add(eu.edge))
					continue;
				boundary.add(eu.edge.curve.transform(xform));
			}
		}
		Model m = new Model();
		m.addFace(original.plane.transformBy(xform), boundary, new int[]{0});
		return m.getFaces().stream().findFirst().orElse(null);
	}
	
	public static Vector3d multiply(Vector3d a, Vector3d b) {
		return new Vector3d(a.x * b.x, a.y * b.y, a.z * b.z);
	}
	
	/**
	 * Given a base model mesh containing closed surfaces, return a list of 3d models which extrude 
	 * every face of the base model with matching length so to produce a contiguous shape, which can 
	 * then be intersected with a separate collision model in order to generate an accurate face normal 
	 * for area and length calculations.
	 */
	public static List<Model> extrudeModel(
			Model baseModel,
			Function<Face, Vector3d> getExtrudeVec) {

		// Each base face becomes one model: the face shifted by -extV and +extV forms two caps,
		// and each qualifying boundary edge adds a quad joining them. The prism is therefore
		// 2·|extV| thick and centred on the face; for example, extV (0,0,1) spans z-1 to z+1. A
		// face whose caps come back null adds no model, so the result can be shorter than the face
		// list.
		List<Model> result = new ArrayList<>(baseModel.getFaces().size());
		for (Face face : baseModel.getFaces()) {
			Model model = new Model();

			Vector3d extV = getExtrudeVec.apply(face);
			TransformInfo bottomInfo = TransformUtil.translate(-extV.x, -extV.y, -extV.z).getInfo();
			TransformInfo topInfo = TransformUtil.translate(extV.x, extV.y, extV.z).getInfo();
			
			Face bottomFace = transformFace(face, bottomInfo.getMatrix());
			Face topFace    = transformFace(face, topInfo.getMatrix());
			
			if (bottomFace != null && topFace != null) {
				model.addFace(bottomFace, new int[]{0});
				model.addFace(topFace, new int[]{0});
				
				for (FaceLoop edgeLoop : face.edgeLoops)
					for (EdgeUse edgeUse : edgeLoop.edges) {
						// Side quads are built only for edges internal to the face or edges used
						// by exactly one face.
						if (!face.isInternalEdge(edgeUse.edge) && edgeUse.edge.faces.size() != 1) continue;
						
						// The order bottom v1, bottom v2, top v2, top v1 keeps the four corners in
						// loop order, so the segments below close the quad.
						Point3d p1 = Util3D.sub(edgeUse.v1().loc, extV);
						Point3d p2 = Util3D.sub(edgeUse.v2().loc, extV);
						Point3d p3 = Util3D.add(edgeUse.v2().loc, extV);
						Point3d p4 = Util3D.add(edgeUse.v1().loc, extV);
						
						LineSeg3D ls1 = new LineSeg3D(p1, p2);
						LineSeg3D ls2 = new LineSeg3D(p2, p3);
						LineSeg3D ls3 = new LineSeg3D(p3, p4);
						LineSeg3D ls4 = new LineSeg3D(p4, p1);
						
						model.addFace(0, new Plane3d(true, p1, p2, p3, p4), Arrays.asList(ls1, ls2, ls3, ls4));
					}
				result.add(model);
			}
			
		}
		return result;
	}
	
	/**
	 * Find the euclidian distance between two points in 3d space.
	 * 
	 */
	public static double pointDistance(Point3d p1, Point3d p2) {
		return Math.sqrt(Math.pow(p2.x - p1.x, 2d) + Math.pow(p2.y - p1.y, 2d) + Math.pow(p2.z - p1.z, 2d));
	}
	
	/**
	 * Find the max distance between points from the bounding box of two models
	 * 
	 * 
	 */
	public static double modelDistance(Model model1, Model model2) {
		// Returns the largest of the four min/max corner-to-corner distances. For example, with
		// boxes (0,0,0)-(1,1,1) and (3,0,0)-(4,1,1), the distances are 3, 3, √18≈4.24 and √6≈2.45,
		// giving 4.24.
		AABox b1 = model1.getBoundingBox();
		AABox b2 = model2.getBoundingBox();
		
		double mmDist = pointDistance(b1.getMin(), b2.getMin());
		double mMDist = pointDistance(b1.getMin(), b2.getMax());
		double MmDist = pointDistance(b1.getMax(), b2.getMin());
		double MMDist = pointDistance(b1.getMax(), b2.getMax());
		
		return absMax(mmDist, MMDist, mMDist, MmDist);
	}
	
	/**
	 * For every model provided, create extrusions along extrudeDir, or along each face
	 * normal if extrudeDir is null, by a length equal to the maximum distance between the
	 * bounding box corners of toward and the model.
	 * 
	 */
	public static List<Model> extrudeModelsTowards(Model toward, List<Model> models, Vector3d extrudeDir) {
		// A null target or an empty list returns an immutable empty list.
		if (toward == null || models.isEmpty())
			return Collections.emptyList();
		List<Model>extrudedModels = new ArrayList<>();
		for (Model m : models) {
			double dist = Math.abs(modelDistance(toward, m));
			Function<Face, Vector3d> getExtrusion;
			if (extrudeDir != null) {
				// The length of extrudeDir multiplies dist, so only a unit vector gives extrusions
				// exactly dist long.
				Vector3d vec = Util3D.scale(extrudeDir, dist);
				getExtrusion = f->vec;
			} else
				getExtrusion = f->Util3D.scale(f.plane.getNormal(), dist);
			
			extrudedModels.addAll(extrudeModel(m, getExtrusion));
		}
		return extrudedModels;
	}
	
	public static Pair<Double, IGeom> getAreaInfo(
			Model baseModel, 
			List<Model> models, 
			Point3d loc, 
			Vector3d projectionDir) {
		
		Face resultFace = getFaceForLengthandAreaCalc(baseModel, models, loc, projectionDir);
		// No usable face gives zero together with an empty geometry.
		if (resultFace == null) return new Pair<>(0d, EmptyGeom.INSTANCE);
		
		return new Pair<>(resultFace.getArea(), resultFace.toGeomFace());
	}
	
	public static Pair<Double, IGeom> getLengthInfo(
			Model baseModel, 
			List<Model> models, 
			Point3d loc, 
			Vector3d projectionDir) {

		Face resultFace = getFaceForLengthandAreaCalc(baseModel, models, loc, projectionDir);
		if (resultFace == null) return new Pair<>(0d, EmptyGeom.INSTANCE);
		
		// The length is the XY diagonal of the face's bounding box at its mid height. For example,
		// x from 0 to 4 and y from 0 to 3 gives 5.
		AABox bounds = resultFace.getBounds();
		double midZ = (bounds.getMinZ() + bounds.getMaxZ()) * 0.5;
		
		LineSeg ls = new LineSeg(
				new Point3d(bounds.getMinX(), bounds.getMinY(), midZ),
				new Point3d(bounds.getMaxX(), bounds.getMaxY(), midZ));
		
		return new Pair<>(ls.length(), ls);
	}
	
	private static Face getFaceForLengthandAreaCalc(
			Model baseModel, 
			List<Model> models, 
			Point3d loc, 
			Vector3d projectionDir) {
		
		// With no collision models, the face at loc is used, or the face with the largest area
		// when loc is null.
		if (models.isEmpty())
			return loc != null ? 
					baseModel.findFace(loc) : 
					baseModel
					.getFaces()
					.stream()
					.max((f1, f2)->Double.compare(f1.getArea(), f2.getArea()))
					.orElse(null);
		
		List<Model> extModels = extrudeModelsTowards(baseModel, models, projectionDir);
		
		// A clone is used so that group changes and added faces leave baseModel untouched. Base
		// faces go to group 1 and extrusion faces to group 0.
		Model collModel = baseModel.clone();
		int[] collGroup = new int[] { 1 };
		collModel.getFaces().forEach(f -> {
			f.groups = collGroup;
		});
		
		AABox m0Bounds = baseModel.getBoundingBox();
		
		for (Model extModel : extModels) {
			AABox extBounds = extModel.getBoundingBox();
			// Extrusions whose boxes miss the base by more than 1e-6 cannot touch it and are left
			// out.
			if (!m0Bounds.intersects(extBounds, 1e-6))
				continue;
			
			for (Face face : extModel.getFaces())
				collModel.addFace(face, new int[] { 0 });
		}
		
		Collection<Face> touchingFaces;
		
		// Without loc, every base face is a candidate; otherwise only group 1 faces at loc count.
		if (loc == null)
			touchingFaces = collModel.getFaces(1);
		else {
			touchingFaces = new ArrayList<>();
			
			collModel.findFaces(loc, NmtUtil.acceptPointsOnFace(), (face, fc) -> {
				if (face.partOfGroup(1))
					touchingFaces.add(face);
			});
		}
		
		if (touchingFaces.isEmpty()) return null;
		
		// This identity-keyed cache means each face's containment test runs once, however often
		// the comparator sees it.
		Map<Face, Boolean> faceInExtrusion = new IdentityHashMap<>();
		Function<Face, Boolean> testFaceInExtrusion = face -> {
			Point3d testPoint = collModel.findPointInFace(face);
			if (testPoint == null) return false;
			else return extModels.stream().anyMatch(m -> m.contains(testPoint));
		};
		
		// Any candidate with an interior point inside an extrusion ranks above all faces outside,
		// so a small inside face beats a large outside one. Ties go to the larger area. get()
		// cannot fail here because an empty candidate list returned earlier.
		Face resultFace = touchingFaces
				.stream()
				.max(
						(f1, f2) -> {
							boolean inExtrusion1 = faceInExtrusion.computeIfAbsent(f1, testFaceInExtrusion);
							boolean inExtrusion2 = faceInExtrusion.computeIfAbsent(f2, testFaceInExtrusion);
							
							if (inExtrusion1 != inExtrusion2) {
								if (inExtrusion1) return 1;
								else return -1;
							}
							
							double area1 = f1.getArea();
							double area2 = f2.getArea();
							
							return Double.compare(area1, area2);
						})
				.get();
				
		return resultFace;
	}

	/**
	 * True only when room2's floor sits exactly one place before room1's floor in the floor list;
	 * for example, indexes 3 and 2 give true. Floors are read from room1's domain.
	 */
	public static boolean isDirectlyBelow(ISchematicRoom room1, ISchematicRoom room2) {
		Floor floor1 = getLevel(room1);
		if (floor1 == null) return false;
		Floor floor2 = getLevel(room2);
		if (floor2 == null) return false;
		
		EvdatorData md = Objects.requireNonNull((EvdatorData) room1.getDomain());
		int index1 = md.floors.indexOf(floor1);
		int index2 = md.floors.indexOf(floor2);
		return index1 >= 0 && index2 >= 0 && index2 == index1 - 1;
	}

	/**
	 * Casts a ray from point1 along -Z with no distance limit. The filter drops room1, wall hits,
	 * and rooms not on the floor directly below.
	 */
	public static GeomUtil.FindResult findRoomBelow(EvdatorData vd, ISchematicRoom room1, Point3d point1) {
		Objects.requireNonNull(vd);
		
		Collection<GeomUtil.FindResult> rooms = GeomUtil.findRooms(vd,
				()->{},
				point1,
				Util3D.VEC3D_ZNEG,
				Double.MAX_VALUE,
				1,
				(r, c) -> {
					return r != room1 && !(c instanceof ISchematicRoom.IWallComponent) &&
							isDirectlyBelow(room1, r);
				});
		if (rooms.isEmpty()) return null;
		GeomUtil.FindResult first = rooms.iterator().next();
		// Only the first result is checked; if it is not a zone, the method returns null.
		return first.room.getType() == ISchematicRoom.Type.ZONE ? first : null;
	}

	/** Return the zones on the floor immediately below room1 that overlap its footprint.
	 *
	 * @param room1 the origin room.
	 * @return The zones found, or an empty list if there is no floor below.
	 */
	public static List<ISchematicRoom>getRoomsBelow(ISchematicRoom room1) {
		// Searches the box of room1's footprint, stretched down to the working Z of the previous
		// floor, for zones on that floor. Returns empty when room1 has no level or is on the first
		// floor.
		EvdatorData md = Objects.requireNonNull(EvdatorApp.getAppData());
		Point3d pMin = room1.getBounds().getMin();
		Point3d pMax = room1.getBounds().getMax();

		Floor floor1 = getLevel(room1);
		if (floor1 == null) return Collections.emptyList();
		int index1 = md.floors.indexOf(floor1);
		Floor floor2 = getLevel(index1 - 1);
		if (floor2 == null) return Collections.emptyList();
		// Lowering the minimum Z lets the box reach zones on the floor below.
		pMin.z = floor2.getWorkingZ().get(Geometry.LENGTH_UNIT);
		
		return new ArrayList<>(md.geomLocation.getLocator().find(
			new AABox(pMin, pMax),
			SchematicRoom.class,
			r -> room1 != r &&
					r.getType() == ISchematicRoom.Type.ZONE &&
					isOnLevel(r, floor2),
			1));
	}

	/**
	 * Mirrors getRoomsBelow using the next floor. The box's top is raised to that floor's working
	 * Z plus its height, and the last floor returns empty.
	 */
	public static List<ISchematicRoom>getRoomsAbove(ISchematicRoom room1) {
		EvdatorData md = Objects.requireNonNull(EvdatorApp.getAppData());
		Point3d pMin = room1.getBounds().getMin();
		Point3d pMax = room1.getBounds().getMax();

		Floor floor1 = getLevel(room1);
		if (floor1 == null) return Collections.emptyList();
		int index1 = md.floors.indexOf(floor1);
		Floor floor2 = getLevel(index1 + 1);
		if (floor2 == null) return Collections.emptyList();
		pMax.z = floor2.getWorkingZ().get(Geometry.LENGTH_UNIT) + floor2.getHeight().get(Geometry.LENGTH_UNIT);
		
		return new ArrayList<>(md.geomLocation.getLocator().find(
			new AABox(pMin, pMax),
			SchematicRoom.class,
			r -> room1 != r &&
					r.getType() == ISchematicRoom.Type.ZONE &&
					isOnLevel(r, floor2),
			1));
	}

	public static <T> Pair<T,T> reverse(Pair<T, T> pair) {
		return new Pair<T,T>(pair.v2, pair.v1);
	}
	
	/** Get the angle in degrees from +Y to the wall normal, measured about -Z.
	 * Returns 0 if there is no wall or the wall normal has zero length.
	 */
	public static double getWallAzimuth(ISchematicRoom room, ISchematicRoom.IWallComponent wall) {
		if (wall == null) return 0d;
		
		Vector3d wallNormal = wall.getNormal();
		
		if (wallNormal.lengthSquared() == 0d) return 0d;
		
		// The angle comes back in radians from 0 to 2π, so the result lies from 0 to 360 degrees.
		return Math.toDegrees(Util3D.angle0To2PI(Util3D.VEC3D_YPOS, wallNormal, Util3D.VEC3D_ZNEG));
	}


	/**
	 * The returned set includes root itself.
	 */
	public static Set<ISchematicRoom>findConnectedZones(ISchematicRoom root, Set<FlowElement>connectionTypes) {
		Set<ISchematicRoom> linkedZones = new HashSet<>();
		findConnectedZones(root, linkedZones, connectionTypes);
		return linkedZones;
	}
	
	/**
	 * Uses a set so that a path linking two of the given zones is counted once.
	 */
	public static Set<FlowPath> findConnectedFlowPathsOfTypes (Set<ISchematicRoom> zones, Set<FlowElement> validTypes) {
		Set<FlowPath>connectedPaths = new HashSet<>();
		for (ISchematicRoom zone : zones) {
			connectedPaths.addAll(
					zone
						.getConnections(FlowPath.class)
						.stream()
						.filter(path -> validTypes.contains(path.getFlowElement()))
						.collect(Collectors.toSet()));
		}
		return connectedPaths;
	}

	/**
	 * Depth-first walk over zones joined by paths whose flow element is in connectionTypes.
	 * Returns at once if root was already visited.
	 */
	public static void findConnectedZones(ISchematicRoom root, Set<ISchematicRoom>linkedRooms, Set<FlowElement>connectionTypes) {
		if (linkedRooms.contains(root))
			return;

		Collection<? extends FlowPath>paths = root.getConnections(FlowPath.class).stream().filter(path -> connectionTypes.contains(path.getFlowElement())).toList();

		Set<ISchematicRoom>nextExplore = new HashSet<>();
		for (FlowPath path : paths) {
			var pathZones = path.getZones();
			// The ambient side of a path is not a zone to explore.
			if (pathZones.v1 != root && pathZones.v1 != FlowPath.AMBIENT_ZONE)
				nextExplore.add(pathZones.v1);
			if (pathZones.v2 != root && pathZones.v2 != FlowPath.AMBIENT_ZONE)
				nextExplore.add(pathZones.v2);
		}

		// Now scan for potential rooms above
		for (ISchematicRoom potentialAboveRoom : getRoomsAbove(root)) {
			Collection<? extends FlowPath> potentialVertPaths = potentialAboveRoom.getConnections(FlowPath.class).stream().filter(path -> connectionTypes.contains(path.getFlowElement())).toList();
			for (FlowPath potVert : potentialVertPaths) {
				var pathZones = potVert.getZones();
				if (pathZones.v1 == root)
					nextExplore.add(pathZones.v2);
				if (pathZones.v2 == root)
					nextExplore.add(pathZones.v1);
			}
		}

		// Root is marked before recursing so that cycles between zones end.
		linkedRooms.add(root);

		for (ISchematicRoom deepZone : nextExplore) {
			findConnectedZones(deepZone, linkedRooms, connectionTypes);
		}
	}

	/**
	 * Returns loc.z minus the floor's working Z, or 0 if either is null. For example, a working Z
	 * of 3.0 and loc.z of 4.5 give 1.5.
	 */
	public static UnitDouble getRelativeElevation(Floor level, Point3d loc) {
		Point3d startLocation = loc;

		if (level == null || startLocation == null)
			return new UnitDouble(0, Geometry.LENGTH_UNIT);
		
		double projZ = level.getWorkingZ().get(Geometry.LENGTH_UNIT);
		double startElevation = startLocation.z - projZ;

		return new UnitDouble(startElevation, Geometry.LENGTH_UNIT);
	}

	/**
	 * Moves each wall connection's Z into its room's height band, 1% in from both ends, while
	 * keeping x, y, normal, room and wall. Connections without a wall pass through unchanged. For
	 * example, with minZ 10, height 3 and elev 20, Z becomes 12.97.
	 */
	public static AdjustedElevation adjustElevation(
		UnitDouble absElevation,
		FlowPath.Connection c1,
		FlowPath.Connection c2) {
		
		double elev = absElevation.get(Geometry.LENGTH_UNIT);

		Function<FlowPath.Connection, FlowPath.Connection> clampElev = conn -> {
			ISchematicRoom.IWallComponent wall = conn.wall();
			if (wall == null)
				return conn;
			else {
				double height = conn.comp().getHeight().get(Geometry.LENGTH_UNIT);
				double minZ = FlowPathUtil.getZProjectedLoc(conn.comp(), conn.p());
				// Copying the point leaves the original connection's point untouched.
				Point3d result = new Point3d(conn.p());
				
			  // 1% offset from wall edges, to avoid any conflicts resulting from
			  // the elevation exactly intersecting a wall.
				double distTol = height * 1e-2;
				result.z =
					Util.clampT(
						elev,
						minZ + distTol,
						minZ + height - distTol);

				return new FlowPath.Connection(result, conn.normal(), conn.comp(),
																					 conn.wall());
			}
		};

		FlowPath.Connection startLocation = clampElev.apply(c1);
		FlowPath.Connection endLocation = clampElev.apply(c2);
		
		return new AdjustedElevation(startLocation, endLocation);
	}
	
	/**
	 * Uses the room's projected Z, then the level's working Z, then loc.z itself.
	 */
	public static double getZProjectedLoc(ISchematicRoom room, Point3d loc) {
		Point3d proj = room.getZProjectedLoc(loc);
		if (proj != null) return proj.z;
		// Use the level working Z if available.
		Floor level = room.getLevel();
		return level != null ?
				level.getWorkingZ().get(Geometry.LENGTH_UNIT) :
				loc.z;
	}

	/**
	 * Holds the two connections after their elevations are clamped.
	 */
	public static record AdjustedElevation(
			FlowPath.Connection c1, FlowPath.Connection c2) { }
}
