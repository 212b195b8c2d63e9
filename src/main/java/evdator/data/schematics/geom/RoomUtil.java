package evdator.data.schematics.geom;

import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.Polygon;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;

import evdator.data.INameGenerator;
import evdator.geom.Geometry;

/**
 * Helpers for the floor model of a room, whose boundary edges (group 1) stand walls: clean-up,
 * separation into pieces, and the walls' geometry.
 */
public class RoomUtil
{
    /** Clean-up option: deletes edges that bound no face. */
    public static final int DELETE_LOOSE_EDGES = 1;
    /** Clean-up option: an edge that bounds one face on one side only is a boundary edge. */
    public static final int MARK_BOUNDARY = 2;
    /** Clean-up option: faces face up, their loops counter-clockwise about the normal. */
    public static final int ORIENT_FACES = 4;
    /** Clean-up option: edges the in-use filter accepts are left as they are. */
    public static final int KEEP_IN_USE = 8;
    /** Clean-up option: deletes faces without area. */
    public static final int DELETE_EMPTY_FACES = 16;

    private static final int BOUNDARY = ISchematicComp.MODELID_BOUNDARY;
    private static final double TOL = Model.TOL;

    private RoomUtil()
    {
    }

    /**
     * Cleans the model up as the options say.
     * @param inUseEdges edges in use, kept as they are with {@link #KEEP_IN_USE}
     * @return the model itself when nothing needed a change, else a cleaned copy.
     */
    public static Model cleanup(Model model, int options, Predicate<? super Edge> inUseEdges)
    {
        // With no options, or with neither faces nor edges, the model is returned as it is,
        // without a copy.
        if (options == 0 || model.getFaces().isEmpty() && model.getEdges().isEmpty())
            return model;
        // All changes go to a clone, so the model passed in is never changed.
        Model result = model.clone();
        // Without KEEP_IN_USE every edge counts as free and inUseEdges is never called, so it may
        // then be null.
        Predicate<Edge> free = (options & KEEP_IN_USE) != 0 ? edge -> !inUseEdges.test(edge) : edge -> true;
        boolean changed = false;
        // Empty faces go first, so the loose-edge and boundary passes see only the faces that
        // remain.
        if ((options & DELETE_EMPTY_FACES) != 0)
        {
            // Copied because deleting faces changes the collection being walked.
            for (Face face : new ArrayList<>(result.getFaces()))
            {
                // Area is compared with TOL squared, since area is in length units squared.
                if (face.getArea() <= TOL * TOL)
                {
                    result.deleteFace(face, true, true);
                    changed = true;
                }
            }
        }
        if ((options & DELETE_LOOSE_EDGES) != 0)
        {
            for (Edge edge : new ArrayList<>(result.getEdges()))
            {
                if (edge.faces.isEmpty() && free.test(edge))
                {
                    result.deleteEdge(edge, true);
                    changed = true;
                }
            }
        }
        if ((options & MARK_BOUNDARY) != 0)
        {
            // A marked edge's groups are replaced by the boundary group alone.
            int[] boundary = {BOUNDARY};
            for (Edge edge : result.getEdges())
            {
                // Only an edge on exactly one face qualifies, and not when that face reports it as
                // internal.
                if (edge.faces.size() == 1 && !edge.partOfGroup(BOUNDARY) && free.test(edge)
                        && !edge.faces.get(0).isInternalEdge(edge))
                {
                    edge.groups = boundary;
                    changed = true;
                }
            }
        }
        if ((options & ORIENT_FACES) != 0)
            changed |= orientFaces(result);
        return changed ? result : model;
    }

    /** Turns the faces of the model up and their loops counter-clockwise about their normals. */
    public static void ensureProperFaceOrient(Model model)
    {
        orientFaces(model);
    }

    private static boolean orientFaces(Model model)
    {
        boolean changed = false;
        for (Face face : model.getFaces())
        {
            // Only a clearly downward normal is flipped; near-vertical faces within TOL keep their
            // plane.
            if (face.plane.getNormal().z < -TOL)
            {
                face.plane = face.plane.flip();
                changed = true;
            }
            List<Point3d[]> loops = face.getLoopPoints();
            // Only the first loop is tested, and all loops are reversed together, so inner loops
            // keep their sense relative to the outer one.
            if (loops.isEmpty() || Util3D.newellNormal(loops.get(0)).dot(face.plane.getNormal()) >= 0)
                continue;
            for (int m = 0; m < face.edgeLoops.size(); m++)
            {
                FaceLoop loop = face.edgeLoops.get(m);
                List<EdgeUse> reversed = new ArrayList<>(loop.edges.size());
                // Reversing a loop reverses both the order and each use's orientation, so every
                // use still runs tail to head.
                for (EdgeUse eu : loop.edges)
                    reversed.add(new EdgeUse(eu.edge, !eu.orient));
                Collections.reverse(reversed);
                FaceLoop flipped = new FaceLoop(reversed);
                // The loop keeps its starting vertex.
                flipped.vert = loop.vert;
                face.edgeLoops.set(m, flipped);
            }
            changed = true;
        }
        return changed;
    }

    /**
     * Splits the model into its pieces: faces joined through edges that are not boundary edges.
     * @return the model itself when it is in one piece (or empty), else a new model per piece.
     */
    public static List<Model> separate(Model model)
    {
        List<Set<Face>> pieces = new ArrayList<>();
        // Identity sets, so faces are told apart as objects.
        Set<Face> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Face seed : model.getFaces())
        {
            if (!seen.add(seed))
                continue;
            Set<Face> piece = Collections.newSetFromMap(new IdentityHashMap<>());
            Deque<Face> open = new ArrayDeque<>();
            piece.add(seed);
            open.add(seed);
            while (!open.isEmpty())
            {
                Face face = open.poll();
                for (FaceLoop loop : face.edgeLoops)
                {
                    for (EdgeUse eu : loop.edges)
                    {
                        // Boundary edges do not join faces, so two areas meeting only along a wall
                        // become separate pieces.
                        if (eu.edge.partOfGroup(BOUNDARY))
                            continue;
                        for (Face adj : eu.edge.faces)
                        {
                            if (piece.add(adj))
                            {
                                seen.add(adj);
                                open.add(adj);
                            }
                        }
                    }
                }
            }
            pieces.add(piece);
        }
        // A single piece returns the model itself, not a copy.
        if (pieces.size() <= 1)
            return List.of(model);
        List<Model> result = new ArrayList<>(pieces.size());
        for (Set<Face> piece : pieces)
            result.add(model.clone(v -> false, e -> false, piece::contains));
        return result;
    }

    /** Whether faces of the model overlap one another seen from above. */
    public static boolean overlapsSelf(Model model)
    {
        List<Area> areas = new ArrayList<>();
        for (Face face : model.getFaces())
        {
            // Even-odd winding, so inner loops cut holes out of the outer loop.
            Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
            for (Point3d[] loop : face.getLoopPoints())
            {
                path.moveTo(loop[0].x, loop[0].y);
                for (int m = 1; m < loop.length; m++)
                    path.lineTo(loop[m].x, loop[m].y);
                path.closePath();
            }
            Area area = new Area(path);
            // Each face is tested against all earlier ones, so the cost grows with the square of
            // the face count.
            for (Area other : areas)
            {
                Area common = new Area(area);
                common.intersect(other);
                Rectangle2D bounds = common.getBounds2D();
                // Overlaps no wider or taller than TOL are ignored, so faces that only share an
                // edge do not count.
                if (!common.isEmpty() && bounds.getWidth() > TOL && bounds.getHeight() > TOL)
                    return true;
            }
            areas.add(area);
        }
        return false;
    }

    /** The corners of the wall over a boundary edge use: along the edge, then up by height. */
    private static Point3d[] getWallCorners(EdgeUse eu, UnitDouble height)
    {
        double ht = height.get(Geometry.LENGTH_UNIT);
        // A height at or below TOL gives no wall.
        if (ht <= TOL)
            return null;
        Vector3d up = new Vector3d(0, 0, ht);
        Point3d p1 = eu.v1().loc, p2 = eu.v2().loc;
        // A loop around the wall: edge (0,0,0)-(2,0,0) at height 3 gives (0,0,0), (2,0,0),
        // (2,0,3), (0,0,3).
        return new Point3d[] {new Point3d(p1), new Point3d(p2), Util3D.add(p2, up), Util3D.add(p1, up)};
    }

    /**
     * The wall over a boundary edge use as a model of one face (in the boundary group).
     * @return the model and its face, or null when the wall has no area.
     */
    public static Pair<Model, Face> getWallNmtGeom(EdgeUse eu, UnitDouble height)
    {
        Point3d[] corners = getWallCorners(eu, height);
        if (corners == null)
            return null;
        Plane3d plane = new Plane3d(true, corners);
        Model model = new Model();
        // Null as well when the corners give no valid plane or the face cannot be added.
        if (!plane.isValid() || !model.addPolygonFace(BOUNDARY, plane, corners) || model.getFaces().isEmpty())
            return null;
        return new Pair<>(model, model.getFaces().iterator().next());
    }

    /** The wall over a boundary edge use as a polygon, or null when it has no height. */
    public static IPolygon getWallPoly(EdgeUse eu, UnitDouble height)
    {
        Point3d[] corners = getWallCorners(eu, height);
        return corners == null ? null : new Polygon(new Point3d[][] {corners});
    }

    /** The wall a primitive belongs to, if it is part of a wall. */
    public static Optional<ISchematicRoom.IWallComponent> getWall(IPrimElements elements)
    {
        if (elements == null)
            return Optional.empty();
        return elements.getElement(ISchematicRoom.COMPONENT_ELEMENT)
                .filter(comp -> comp instanceof ISchematicRoom.IWallComponent)
                .map(comp -> (ISchematicRoom.IWallComponent) comp);
    }

    /**
     * Gives the pieces a room was split into their own names: the first piece keeps the room's
     * name, the others take new ones. A volume set by hand is shared out by floor area.
     */
    public static void assignSeparatedProps(List<SchematicRoom> rooms, INameGenerator names)
    {
        // The total covers every piece, including pieces without a manual volume.
        double total = 0;
        for (SchematicRoom room : rooms)
            total += room.getRoomArea();
        for (int m = 0; m < rooms.size(); m++)
        {
            SchematicRoom room = rooms.get(m);
            if (m > 0)
                room.setName(names.generateName());
            // Each piece scales its own volume by its area share: volumes of 100 with areas 30 and
            // 10 become 75 and 25. A zero total leaves volumes as they are.
            if (room.getUseManualVolume() && total > 0)
                room.setManualVolume(room.getManualVolume().scale(room.getRoomArea() / total));
        }
    }
}
