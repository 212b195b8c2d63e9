/*
 * Static helpers that move geometry between the application's geometry objects and the
 * non-manifold Model, locate room faces, and define display properties. Meshes, faces and curves
 * are added to a Model by reading their index arrays or loops, and Model faces are read back as
 * polygons of their edge-start vertices. Room finding works in two stages: the data's geometry
 * locator narrows the candidate rooms by a point, sphere or ray test, and then each room's faces
 * are projected onto or picked along a ray to produce FindResult hits. ACircleGeometry and its two
 * handles build a circle on a room face and rebuild it when dragged, looking the room up again at
 * the new centre. The material, color and opacity properties read and write per-primitive props in
 * runs of equal props, using getUniformCount to step through the runs and PropsBuilder to assemble
 * the new props.
 */
package evdator.geom;

import java.awt.Color;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.CancellationException;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.BoundingSphere;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.IParametric2D;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.RayAABoxTest;
import thunderheadeng.geometry.ShapeUtil;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPlanarFace;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.ShapeGeom;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.picking.PlanarConstraint;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ColorPool;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Sets;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.TriFunction;
import thunderheadeng.util.theUtil;

import evdator.EvdatorApp;
import evdator.data.IMerlinObj;
import evdator.data.IOpacity;
import evdator.data.Opacity;
import evdator.data.EvdatorData;
import evdator.data.material.TexMappers;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.RoomUtil;
import evdator.feature.props.DisplayProp;
import evdator.feature.props.PropertyDefs;
import evdator.util.Dependencies;
import evdator.util.MerlinUtil;

public class GeomUtil {
    
    /** Default UV source for geometry that has no UVs. */
    public static final IElemSource<Point2d> DEFUV = TexMappers.newPlanarCoordMapper(new Point3d(0, 0, 0));
    
    /** Zero length in geometry units. */
    public static final UnitDouble GEOM_LEN_ZERO = new UnitDouble(0.0, Geometry.LENGTH_UNIT);
    
    /** find distance between @a and @b. */
    public static double dist(Tuple3d a, Tuple3d b) {
        // Plain Euclidean distance from component differences; for example (0,0,0) to (3,4,0)
        // gives sqrt(9+16) = 5.
        double dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
        return Math.sqrt(dx*dx + dy*dy + dz*dz);
    }
    
    /** find distance between @a and @b. */
    public static double dist(Tuple3f a, Tuple3f b) {
        // The differences are computed in float and then widened to double, so only the squaring,
        // summing and square root run in double precision.
        double dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
        return Math.sqrt(dx*dx + dy*dy + dz*dz);
    }
    
    /** true if @pt1 is within @tol distance from @pt2. */
    public static boolean samePt(Tuple3d pt1, Tuple3d pt2, double tol) {
        // The comparison is inclusive, so points exactly tol apart count as the same point, and
        // with tol 0 only coincident points match.
        return dist(pt1, pt2) <= tol;
    }
    
    /** true if @pt1 is within @tol distance from @pt2. */
    public static boolean samePt(Tuple3f pt1, Tuple3f pt2, double tol) {
        return dist(pt1, pt2) <= tol;
    }
    
    /** @return a random non-zero vector. */
    public static Vector2d randomVec(Random rand) {
        double x=0, y=0;
        // Each component is drawn from [-0.5, 0.5), so the loop repeats only when both draws land
        // exactly on zero; a zero vector could not serve as a tracing direction in
        // findPointInPoly.
        while (x == 0 && y == 0) {
            x = rand.nextDouble() - 0.5;
            y = rand.nextDouble() - 0.5;
        }
        return new Vector2d(x, y);
    }
    
    /** @return a point inside @poly, or the midpoint of its first edge if none is found; null if @poly is empty. */
    public static Point2d findPointInPoly(List<? extends IParametric2D> poly, double tol) {
        if (poly.isEmpty())
            return null;
        // The start is the parameter midpoint of the first boundary curve, which lies on the
        // boundary itself, so the loop below traces a line away from it to reach the interior.
        Point2d startPoint = poly.get(0).get(0.5);
        
        // The fixed seed makes the sequence of directions, and therefore the returned point,
        // repeatable for the same polygon and tolerance.
        Random rand = new Random(0);
        for (int m = 0; m < 10; m++) { // if startPoint is on a boundary, try up to 10 times to trace out of it.
            Vector2d rvec = randomVec(rand);
            // Each returned pair is used as a start and end parameter along the line startPoint +
            // t*rvec, one pair per stretch of that line that trimLineToPoly keeps.
            List<double[]> trimmed = Inter2D.trimLineToPoly(poly, startPoint, rvec, tol);
            
            for (double[] seg : trimmed) {
                // Stretches shorter than tol are skipped because their midpoint would sit on or
                // next to the boundary rather than clearly inside.
                if (theUtil.eq(seg[0], seg[1], tol))
                    continue;
                // The midpoint of the first usable stretch is returned; for example a stretch from
                // t = 0.2 to t = 0.6 gives t = 0.4, which linePoint turns back into a 2D point.
                double midt = (seg[0] + seg[1]) * 0.5;
                return Util2D.linePoint(startPoint, rvec, midt);
            }
        }
        // All ten directions gave no usable stretch, so the boundary midpoint itself is returned.
        return startPoint;
    }
    
    /* ------------------------------------------------------------------*
     |                   Add geometry to model                           |
     *------------------------------------------------------------------*/
    
    public static boolean addToModel(Model model, int groupid, Mesh mesh) {
        // Starts true and is ANDed with the result of every face add, so a single rejected face
        // makes the method return false while the remaining faces are still added; edge adds
        // return nothing and never change it.
        boolean result = true;
        switch (mesh.primtype) {
        case 1: { // line segments
            // Indices are consumed two per segment, so the index count must be a multiple of two;
            // each pair becomes one edge in the group.
            for (int m = 0; m < mesh.indices.length;) {
                Point3d p1 = mesh.vertices[mesh.indices[m++]], p2 = mesh.vertices[mesh.indices[m++]];
                model.addEdge(groupid, new LineSeg3D(p1, p2));
            }
            break;
        }
        case 2: { // triangles
            for (int m = 0; m < mesh.indices.length;) {
                Point3d p1 = mesh.vertices[mesh.indices[m++]], p2 = mesh.vertices[mesh.indices[m++]];
                Point3d p3 = mesh.vertices[mesh.indices[m++]];
                // The plane and the boundary are built from the same three points in the same
                // order.
                result &= model.addPolygonFace(groupid, new Plane3d(true, new Point3d[] {p1, p2, p3}),
                        new Point3d[] {p1, p2, p3});
            }
            break;
        }
        case 3: { // quads
            // Quads consume four indices per face, so the index count must be a multiple of four.
            for (int m = 0; m < mesh.indices.length;) {
                Point3d p1 = mesh.vertices[mesh.indices[m++]], p2 = mesh.vertices[mesh.indices[m++]];
                Point3d p3 = mesh.vertices[mesh.indices[m++]], p4 = mesh.vertices[mesh.indices[m++]];
                result &= model.addPolygonFace(groupid, new Plane3d(true, new Point3d[] {p1, p2, p3, p4}),
                        new Point3d[] {p1, p2, p3, p4});
            }
            break;
        }
        // An unrecognised primitive type adds nothing and reports failure.
        default: return false;
        } // end switch
        
        return result;
    }
    
    public static boolean addFaceToModel(Model model, int groupid, Plane3d plane,
            Collection<? extends IParametric3D> boundary)
    {
        return model.addFace(groupid, plane, boundary);
    }
    
    public static boolean addFaceToModel(IFace face, Model model, int groupid, double edgeError, double faceError) {
        // Uses counter-clockwise orientation.
        return addFaceToModel(face, true, model, groupid, edgeError, faceError);
    }

    /**
     * Picks one of three paths by face type: a triangle goes in directly as a polygon face, a
     * planar face is turned into a polygon and added as one face bounded by segments along all its
     * loops, and any other face is triangulated and added triangle by triangle. Orientation is
     * taken from ccw in the first two paths and from the triangulation's reported winding in the
     * third.
     */
    public static boolean addFaceToModel(IFace face, boolean ccw, Model model, int groupid, double edgeError,
            double faceError)
    {
        if (face instanceof Triangle tri) {
            // ccw is passed to the plane, and when it is false the boundary is listed as p3, p2,
            // p1 instead of p1, p2, p3.
            Plane3d plane = new Plane3d(ccw, new Point3d[] {tri.p1, tri.p2, tri.p3});
            if (ccw)
                return model.addPolygonFace(groupid, plane, new Point3d[] {tri.p1, tri.p2, tri.p3});
            else
                return model.addPolygonFace(groupid, plane, new Point3d[] {tri.p3, tri.p2, tri.p1});
        }
        else if (face instanceof IPlanarFace) {
            // The planar face is converted to a polygon at edgeError so that its loops can be read
            // as point arrays.
            IPolygon poly = ((IPlanarFace)face).toPoly(edgeError);
            Plane3d plane = poly.getPlane(ccw);
            Point3d[][] loops = PolyUtil.getLoops(poly, false);
            
            List<LineSeg3D> curves = new ArrayList<>();
            for (Point3d[] loop : loops) {
                // Empty loops are skipped; the modulo in the forward walk would otherwise divide
                // by zero.
                if (loop.length == 0)
                    continue;
                
                if (ccw) {
                    for (int m = 0; m < loop.length; m++) {
                        // Wrap-around pairing closes each loop: a four-point loop gives edges 0-1,
                        // 1-2, 2-3 and 3-0, and segments between equal consecutive points are left
                        // out.
                        Point3d p1 = loop[m], p2 = loop[(m + 1) % loop.length];
                        if (!p1.equals(p2))
                            curves.add(new LineSeg3D(p1, p2));
                    }
                }
                else {
                    // Reverse walk: starting from loop[0] and stepping down from the last index, a
                    // four-point loop gives edges 0-3, 3-2, 2-1 and 1-0, so the loop is closed and
                    // every edge runs the other way.
                    Point3d p1 = loop[0];
                    for (int m = loop.length - 1; m >= 0; m--) {
                        Point3d p2 = loop[m];
                        if (!p1.equals(p2))
                            curves.add(new LineSeg3D(p1, p2));
                        p1 = p2;
                    }
                }
            }
            // The segments of all loops go to the model together as the boundary of a single face
            // on the polygon's plane.
            return model.addFace(groupid, plane, curves);
        }
        else {
            boolean result = true;

            // fill with triangles.
            Pair< Mesh, Boolean > triResult = face.triangulate(faceError, ccw);
            Mesh triangles = triResult.v1;
            
            TriFunction<Point3d, Point3d, Point3d, Boolean> addTri;
            boolean tccw = triResult.v2;
            // When the triangulation reports counter-clockwise triangles they are added as given;
            // otherwise each is flipped to p3, p2, p1, so every triangle reaches the model with a
            // plane built using the true flag.
            if (tccw)
                addTri = (p1, p2, p3) -> {
                    Plane3d plane = new Plane3d(true, new Point3d[] {p1, p2, p3});
                    return model.addPolygonFace(groupid, plane, new Point3d[] {p1, p2, p3});
                };
            else
                addTri = (p1, p2, p3) -> {
                    Plane3d plane = new Plane3d(true, new Point3d[] {p3, p2, p1});
                    return model.addPolygonFace(groupid, plane, new Point3d[] {p3, p2, p1});
                };
            // Triangles are read three indices at a time, and result is ANDed so that any rejected
            // triangle makes the method return false.
            for (int m = 0; m < triangles.indices.length;) {
                Point3d p1 = triangles.vertices[triangles.indices[m++]], p2 = triangles.vertices[triangles.indices[m++]];
                Point3d p3 = triangles.vertices[triangles.indices[m++]];
                result &= addTri.apply(p1, p2, p3);
            }
            return result;
        }
    }
    
    public static void addCurveToModel(ICurve curve, Model model, int groupid, double edgeError)  {
        // A straight segment becomes one exact edge; any other curve is tessellated at edgeError
        // into index pairs, and each pair becomes one edge.
        if (curve instanceof LineSeg ls)
            model.addEdge(groupid, new LineSeg3D(ls.p1, ls.p2));
        else {
            Mesh mesh = curve.getSegments(edgeError);
            for (int m = 0; m < mesh.indices.length;) {
                Point3d p1 = mesh.vertices[mesh.indices[m++]], p2 = mesh.vertices[mesh.indices[m++]];
                model.addEdge(groupid, new LineSeg3D(p1, p2));
            }
        }
    }
    
    /* ------------------------------------------------------------------*
     |                   Extract geometery from model                    |
     *------------------------------------------------------------------*/
    
    public static List< IFace > extractFaces(Model model, Integer groupid) {
        // A null groupid disables the group filter so every face is converted, and faces that
        // toGeomFace cannot convert are left out of the list.
        List< IFace > faces = new ArrayList<>();
        for (Face face : model.getFaces()) {
            if (groupid != null && !face.partOfGroup(groupid))
                continue;
            
            IFace gface = toGeomFace(face);
            if (gface != null)
                faces.add(gface);
        }
        return faces;
    }
    
    public static IFace toGeomFace(Face face) {
        List< Point3d[] > loops = new ArrayList<>(face.edgeLoops.size());
        for (FaceLoop loop : face.edgeLoops) {
            // Loops with fewer than three edge uses cannot enclose an area and are dropped; if no
            // loop remains, the face yields null.
            if (loop.edges.size() < 3)
                continue;
            
            Point3d[] points = new Point3d[loop.edges.size()];
            for (int m = 0; m < loop.edges.size(); m++) {
                EdgeUse eu = loop.edges.get(m);
                // Only the start vertex of each edge use is kept, and the next edge's start closes
                // the edge, so curved edges become straight chords between their vertices.
                points[m] = eu.v1().loc;
            }
            loops.add(points);
        }
        if (loops.isEmpty())
            return null;
        
        // The loops are passed to PolyUtil.newPoly in the order the face stores them.
        return PolyUtil.newPoly(loops.toArray(new Point3d[loops.size()][]));
    }
    
    public static ICurve toGeomCurve(EdgeUse eu) {
        return toGeomCurve(eu.curve());
    }
    
    /** convert @curve to as much information as we have. */
    public static ICurve toGeomCurve(IParametric3D curve) {
        // Only linear curves are converted, using the points at parameters 0 and 1; any other
        // curve gives null.
        if (curve.isLinear())
            return new LineSeg(curve.get(0.0), curve.get(1.0));
        assert false;
        return null;
    }
    
    /* ------------------------------------------------------------------*
     |                         Construction                              |
     *------------------------------------------------------------------*/

    
    /** transform a copy of a model by a transformation matrix. */
    public static Model transform(Model model, ITransform xform, Matrix4d matrix) {
        // The clone is transformed so the caller's model is left unchanged, and orientation is
        // corrected afterwards because a matrix such as a mirror reverses the winding of every
        // face.
        Model mclone = model.clone();
        mclone.transform(xform, matrix);
        RoomUtil.ensureProperFaceOrient(mclone); // re-orient the faces after transforming.
        return mclone;
    }
    
    public static List< ? extends IPolygon > toPolys(IFace face, double error) {
         // A polygon is returned as a one-element list, and any other face is converted to
         // triangles at the given error.
         if (face instanceof IPolygon)
            return Arrays.asList((IPolygon)face);
         return thunderheadeng.geometry.objs.GeomUtil.convertToTriangles(error, face);
    }
    
    public static Area toArea(Face face) {
        // Projects the face onto its own plane.
        return toArea(face, face.plane);
    }
    
    public static Area toArea(Face face, Plane3d projPlane) {
        // Maps world coordinates into the 2D local frame of projPlane, so each projected edge
        // becomes a curve in plane coordinates.
        Matrix4d wlXform = Util.getWorldToLocalXform(projPlane);
        // Even-odd filling makes nested loops cancel out, so an inner loop cuts a hole in the
        // outer loop whichever way either loop runs.
        Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
        for (FaceLoop loop : face.edgeLoops) {
            List< IParametric2D > subPath = new ArrayList<>();
            for (EdgeUse eu : loop.edges) {
                subPath.add(eu.curve().projectToPlane(projPlane, wlXform));
            }
            // Each face loop becomes its own subpath of the single path.
            ShapeUtil.appendAsSubPath(path, subPath);
        }
        return new Area(path);
    }
    
    /* ------------------------------------------------------------------*
     |                         Conversion                                |
     *------------------------------------------------------------------*/
    
    public static Vector3d to3d(Vector2d v, boolean normalize) {
        // z is set to 0, and normalization is skipped for a zero vector so the result stays
        // (0,0,0) rather than NaN; for example (3,4) normalizes to (0.6, 0.8, 0).
        Vector3d result = new Vector3d(v.x, v.y, 0);
        if (normalize) {
            double lsq = result.lengthSquared();
            if (lsq > 0)
                result.scale(1.0 / Math.sqrt(lsq));
        }
        return result;
    }
    
    public static Vector2d to2d(Vector3d v, boolean normalize) {
        // z is dropped before normalizing, so (3,0,4) normalizes to (1,0) rather than (0.6,0).
        Vector2d result = new Vector2d(v.x, v.y);
        if (normalize) {
            double lsq = result.lengthSquared();
            if (lsq > 0)
                result.scale(1.0 / Math.sqrt(lsq));
        }
        return result;
    }

    /**
     * Of all the hits that the point search reports, keeps the one whose point is nearest loc by
     * squared distance; ties keep the first one reported, and null is returned when there is no
     * hit.
     */
    public static FindResult findRoom(EvdatorData md, Point3d loc, int options, Runnable validateProgress) {
        // One-element arrays hold the running best because the lambda can only capture effectively
        // final locals.
        final FindResult[] closestResult = {null};
        final double[] closestDistSq = {Double.MAX_VALUE};
        
        findRooms(md, loc, options, validateProgress, isect -> {
            double distsq = isect.p.distanceSquared(loc);
            if (distsq < closestDistSq[0]) {
                closestDistSq[0] = distsq;
                closestResult[0] = isect;
            }
        });
        return closestResult[0];
    }
    
    public static void findRooms(EvdatorData md, Point3d loc, int options, Runnable validateProgress,
            Consumer< FindResult > result)
    {
        double tol = 1e-6;
        PointGeomFinder< ISchematicRoom > finder = new PointGeomFinder<>(loc, tol, ISchematicRoom.class);
        // The locator fills the finder with candidate rooms for the point, and options are passed
        // through to it unchanged.
        md.geomLocation.getLocator().find(finder.test, finder.result, options);
        
        for (Map.Entry< ISchematicRoom, IsectInfo > entry : finder.getResults().entrySet()) {
            ISchematicRoom room = entry.getKey();
            // Faces are searched on each room's pick geometry, built without display props, and
            // validateProgress is passed on to its construction.
            DisplayGeom pickGeom = room.getPickGeom(IMerlinGeomSrc.NO_DISP_PROPS, validateProgress);
            
            pickGeom.node.find(finder.test, (IGeomNode.FoundPrimitive prim, Containment ctmt) -> {
                if (!(prim.prim instanceof IFace))
                    return;
                IFace face = (IFace)prim.prim;
                // A cheap bounding-box check against the point test runs before any projection
                // onto the face's polygons.
                if (!finder.test.test(face.getBoundingBox(new AABox())).positive)
                    return;
                
                // Starting the minimum at tol squared means only projections closer than tol
                // (1e-6) to loc count; for example a point 2e-6 from the face plane is rejected.
                double minDistSq = tol*tol;
                FindResult nearest = null;
                // Curved faces are split into triangles with error 0, while polygons are used as
                // they are.
                for (IPolygon poly : getPolys(face, 0)) {
                    Point3d nearp = poly.project(loc);
                    double distsq = nearp.distanceSquared(loc);
                    // The projected point must also classify as positive against the polygon at
                    // 1e-6, so a close projection onto the polygon's plane alone is not enough.
                    if (distsq < minDistSq && poly.classify(nearp, 1e-6).positive) {
                        minDistSq = distsq;
                        nearest = new FindResult(room, poly.getNormal(true), nearp, prim.elements);
                    }
                }
                
                // At most one result is reported per found primitive: the nearest qualifying
                // polygon of that face.
                if (nearest != null)
                    result.accept(nearest);
            }); // end pick
        } // end for each candidate
    }
    
    /**
     * Reports every face of nearby rooms that passes compFilter and onto which p projects within
     * dist and inside the face's bounds. validate runs once per zone and once per primitive, so
     * the caller's check runs throughout a long search.
     */
    public static void findRooms(EvdatorData vd, Runnable validate, Point3d p, double dist, int searchOptions,
        Predicate< ? super ISchematicRoom > zoneFilter, Predicate< ? super ISchematicRoom.IComponent > compFilter,
        Consumer< ? super FindResult > result)
    {
        // Distances are compared squared to avoid square roots; for example dist 2 gives distSq 4.
        final double distSq = dist * dist;
        final BoundingSphere sphereSearch = new BoundingSphere(p, dist);
        
        Collection< ISchematicRoom > nearbyZones =
                vd.geomLocation.getLocator().find(sphereSearch, ISchematicRoom.class, zoneFilter, searchOptions);
        nearbyZones.forEach(zone -> {
            validate.run();
            IGeomNode geom = zone.getGeom();
            geom.find(sphereSearch, (IGeomNode.FoundPrimitive prim, Containment ctmt) -> {
                validate.run();
                
                IPrimitive primitive = prim.prim;
                if (!(primitive instanceof IFace face))
                    return;

                // Faces that carry no component element are skipped before compFilter is
                // consulted.
                ISchematicRoom.IComponent comp = prim.elements.getElement(ISchematicRoom.COMPONENT_ELEMENT).orElse(null);
                if (comp == null)
                    return;
                
                if (!compFilter.test(comp))
                    return;
                
                IFace.IPointProjection projected = face.project(validate, p, 1e-9);
                // A hit is rejected when the projection is missing, lies farther than dist from p,
                // or falls outside the face's bounds at 1e-9.
                if (projected == null || projected.get().distanceSquared(p) > distSq
                                || !projected.isWithinBounds(1e-9))
                    return;
                
                Vector3d normal = projected.getNormal(true);
                // A face with no normal at the projected point yields no result.
                if (normal == null)
                    return;
                
                result.accept(new FindResult(zone, normal, projected.get(), prim.elements));
            });
        });
    }
    
    public static FindResult findRoom(EvdatorData md, Point3d rayBegin, Point3d rayEnd, int options,
            BiPredicate< ? super ISchematicRoom, ? super ISchematicRoom.IComponent > roomFilter)
    {
        // Supplies a progress callback that does nothing.
        return findRoom(md, () -> {}, rayBegin, rayEnd, options, roomFilter);
    }
    
    public static FindResult findRoom(EvdatorData md, Runnable validateProgress, Point3d rayBegin, Point3d rayEnd,
            int options, BiPredicate< ? super ISchematicRoom, ? super ISchematicRoom.IComponent > roomFilter)
    {
        Collection< FindResult > result = findRooms(md, validateProgress, rayBegin, rayEnd, options, roomFilter);
        // The first of the hits tied for nearest is returned, or null when there is none.
        return result.isEmpty() ? null : result.iterator().next();
    }
    
    public static Collection< FindResult > findRooms(EvdatorData md, Runnable validateProgress, Point3d rayBegin,
            Point3d rayEnd, int options, BiPredicate< ? super ISchematicRoom, ? super ISchematicRoom.IComponent > roomFilter)
    {
        // The direction spans from begin to end, so maxT 1.0 limits the search to the segment
        // between the two points.
        Vector3d dir = Util3D.vector(rayBegin, rayEnd);
        return findRooms(md, validateProgress, rayBegin, dir, 1.0, options, roomFilter);
    }
    
    public static Collection< FindResult > findRooms(EvdatorData md, Runnable validateProgress, Point3d rayBegin,
            Point3d rayEnd, double tolerance, int options,
            BiPredicate< ? super ISchematicRoom, ? super ISchematicRoom.IComponent > roomFilter)
    {
        // tolerance is used as maxT, a multiple of the begin-to-end vector; for example 2.0
        // searches twice as far from rayBegin as rayEnd lies.
        Vector3d dir = Util3D.vector(rayBegin, rayEnd);
        return findRooms(md, validateProgress, rayBegin, dir, tolerance, options, roomFilter);
    }
    
    public static Collection< FindResult > findRooms(EvdatorData md, Runnable validateProgress, Point3d rayBegin,
            Vector3d rayDir, double maxT, int options,
            BiPredicate< ? super ISchematicRoom, ? super ISchematicRoom.IComponent > roomFilter)
    {
        // A zero direction or a zero maxT reduces the search to a point box at rayBegin with 1e-6
        // tolerance; otherwise a ray-box test limits the candidate rooms.
        ITest test = ((rayDir.lengthSquared() == 0 || maxT == 0)
                ? new AABoxTest(new AABox(rayBegin), 1e-6)
                : new RayAABoxTest(rayBegin, rayDir, maxT, 1e-6));
        Collection< ISchematicRoom > rooms =
                md.geomLocation.getLocator().find(test, ISchematicRoom.class, Predicates.alwaysTrue(), options);
        if (rooms.isEmpty())
            return Collections.emptyList();
        
        return findRoomIsects(rooms, validateProgress, rayBegin, rayDir, maxT, roomFilter);
    }
    
    public static Collection< FindResult > findRoomIsects(Collection< ? extends ISchematicRoom > rooms,
            Runnable validateProgress, Point3d rayBegin, Vector3d rayDir, double maxT,
            BiPredicate< ? super ISchematicRoom, ? super ISchematicRoom.IComponent > roomFilter)
    {
        ITest test; // build the search test; a degenerate ray becomes a short downward ray at rayBegin.
        if (rayDir.lengthSquared() == 0 || maxT == 0) {
            test = new AABoxTest(new AABox(rayBegin), 1e-6);
            double tol = 1e-6;
            // The point is copied before it is shifted so the caller's point is not changed; the
            // ray starts 1e-6 above it and runs 2e-6 straight down, crossing any face that passes
            // through the original point.
            rayBegin = new Point3d(rayBegin);
            rayBegin.z += tol;
            rayDir = GeomConstants.VEC3D_ZNEG;
            maxT = tol*2;
        }
        else {
            test = new RayAABoxTest(rayBegin, rayDir, maxT, 1e-6);
            // The direction is copied and normalized, and maxT is scaled by the original length so
            // the reach in world units stays the same; for example a direction of length 5 with
            // maxT 1 becomes a unit direction with maxT 5.
            rayDir = new Vector3d(rayDir);
            double rayLen = Util3D.safeNormalize(rayDir, 0.0);
            maxT *= rayLen;
        }
        
        // Holds every hit tied for nearest; it is cleared whenever a strictly nearer hit arrives.
        final List< FindResult > closestResult = new ArrayList<>();
        final double[] closestDistSq = {Double.MAX_VALUE};
        // Final copy of the possibly shifted start point, captured by the collector for distance
        // checks.
        final Point3d rayOrigin = rayBegin;
        
        IIsectCollector isectCollector = new IIsectCollector() {
            @Override
            public void validate() throws CancellationException {
                validateProgress.run();
            }
            
            // Non-face hits are ignored.
            @Override
            public void addNonFace(Object obj, Point3d p, GeomType type, int primIx, IPrimElements primElements) {
            }
            
            // Infinite primitives are ignored as well.
            @Override
            public void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim) {
            }
            
            @Override
            public void addFace(Object obj, Point3d p, int primIx, Supplier< IFace > getPrim,
                    Supplier< Vector3d > getNormal, IPrimElements faceElements, IPrimProps faceProps)
            {
                // Hits without a normal supplier are dropped because every FindResult needs a face
                // normal.
                if (getNormal == null)
                    return;
                validateProgress.run();
                
                ISchematicRoom room = (ISchematicRoom)obj;
                // roomFilter sees the room and the face's component, or null when the face carries
                // no component element.
                if (!roomFilter.test(room, faceElements.getElement(ISchematicRoom.COMPONENT_ELEMENT).orElse(null)))
                    return;
                
                double distSq = p.distanceSquared(rayOrigin);
                // Squared distances within 1e-12 of the current best count as ties: a negative
                // compare starts a new nearest set, zero adds to it, and a positive compare
                // discards the hit.
                int compare = theUtil.compare(distSq, closestDistSq[0], 1e-12);
                if (compare < 0) {
                    closestResult.clear();
                    closestDistSq[0] = distSq;
                }
                if (compare <= 0)
                    closestResult.add(new FindResult(room, getNormal.get(), p, faceElements));
            }
        };
        // Only FACE hits on ISchematicRoom objects reach the collector.
        IIsectFilter isectFilter = new DefaultFilter(ISchematicRoom.class, GeomType.FACE);
        for (ISchematicRoom room : rooms) {
            validateProgress.run();
            // Every candidate room is picked along the same ray with the shared collector, so the
            // nearest set spans all rooms.
            room.pickPoints(isectCollector, isectFilter, rayBegin, rayDir, maxT, test);
        } // end for each candidate
        // Hits tied for nearest keep the order in which the rooms and their faces reported them.
        return closestResult;
    }
    
    /** a container for a room face and the location found on it. */
    public static class FindResult {
        public final ISchematicRoom room;
        public final Vector3d faceNormal;
        public final Point3d p;
        /**
         * The primitive elements of the hit face; getWall reads the wall component from them.
         */
        public final IPrimElements elements;
        
        public FindResult(ISchematicRoom room, Vector3d faceNormal, Point3d p, IPrimElements elements) {
            this.room = room;
            this.faceNormal = faceNormal;
            this.p = p;
            this.elements = elements;
        }
        
        public Optional< ISchematicRoom.IWallComponent > getWall() {
            return RoomUtil.getWall(elements);
        }
        
        public Plane3d getPlane() {
            // The plane passes through the found point with the face normal.
            return new Plane3d(faceNormal, p);
        }
    }

    
    /* ------------------------------------------------------------------*
     |                            GEOMETRIES                             |
     *------------------------------------------------------------------*/
    
    public static abstract class ACircleGeometry extends GeomGroup {
        private static final long serialVersionUID = 6462995199370786383L;
        
        /** The room the circle lies in */
        public final ISchematicRoom room;
        /**
         * The circle lies in the plane through location with this normal.
         */
        public final Vector3d normal;
        public final Point3d location;
        public final double radius;
        
        /** Constructor - the circle geometry is made of a circle, a filled shape, and a point
         * 
         * @param location The point within the room that the circle is centered on
         * @param radius The radius of the circle, in local coordinates
         * @param additionalGeoms Additional geoms that should be incorporated into the rendered circle geometry */
        public ACircleGeometry(ISchematicRoom room, Vector3d normal, Point3d location, double radius,
                IGeom ... additionalGeoms)
        {
            // The filled shape is included.
            this(room, normal, location, radius, true, additionalGeoms);
        }
        
        /** Constructor - the circle geometry is made of a circle, an optional filled shape, and a point
         * 
         * @param location The point within the room that the circle is centered on
         * @param radius The radius of the circle, in local coordinates
         * @param fillPolygon If true, also adds a filled area shape of the circle
         * @param additionalGeoms Additional geoms that should be incorporated into the rendered circle geometry */
        public ACircleGeometry(ISchematicRoom room, Vector3d normal, Point3d location, double radius, boolean fillPolygon,
                IGeom ... additionalGeoms)
        {
            // The child geometries must exist before super runs, hence the static helper; their
            // order is outline circle, optional fill, centre point, then the extra geometries.
            super(generateGeoms(location, radius, normal, fillPolygon, additionalGeoms));
            this.room = room;
            this.location = location;
            this.normal = normal;
            this.radius = radius;
        }
        
        private static List< IGeom > generateGeoms(Point3d location, double radius, Vector3d normal,
                boolean fillPolygon, IGeom ... additionalGeom)
        {
            List< IGeom > geoms = new ArrayList<>();
            
            ShapeGeom cgeom = generateCircle(location, radius, normal);
            geoms.add(cgeom);
            
            if (fillPolygon) {
                // The fill reuses the circle's shape as an Area with the same local-to-world
                // matrix, so it covers exactly the outlined disc.
                Area area = new Area(cgeom.shape);
                ShapeGeom ageom = new ShapeGeom(area, cgeom.lwXform);
                geoms.add(ageom);
            }
            
            Point pgeom = new Point(location);
            geoms.add(pgeom);
            geoms.addAll(Arrays.asList(additionalGeom));
            
            return geoms;
        }
        
        public static ShapeGeom generateCircle(Point3d location, double arriveRadius, Vector3d normal) {
            // The plane through the origin supplies only the rotation into the normal's frame; the
            // translation is multiplied in first, so a local circle point is rotated into the
            // plane and then moved to location.
            Plane3d plane = new Plane3d(normal, new Point3d(0, 0, 0));
            Ellipse2D.Double circle = ShapeUtil.newCircle(arriveRadius);
            Matrix4d xform = Util.translateMat(location.x, location.y, location.z);
            xform.mul(Util.getLocalToWorldXform(plane));
            
            return new ShapeGeom(circle, xform);
        }
        
        public static ShapeGeom generateOutline(Point3d location, double arriveRadius, Vector3d normal) {
            Plane3d plane = new Plane3d(normal, new Point3d(0, 0, 0));
            // Placed the same way as generateCircle, but the circle is built as a full arc
            // sweeping from 0 to 2π.
            Arc2D.Double circle =
                    ShapeUtil.newCircularArc(0, 0, arriveRadius, 0, 2 * Math.PI, true);
            Matrix4d xform = Util.translateMat(location.x, location.y, location.z);
            xform.mul(Util.getLocalToWorldXform(plane));
            
            return new ShapeGeom(circle, xform);
        }
        
        @Override
        public IGeom transform(TransformInfo ti, int options) {
            // An identity transform returns this same instance rather than a rebuilt copy.
            if (ti.isIdentity())
                return this;
            
            Matrix4d xform = ti.getMatrix();
            // The new radius is the length of the transformed local x radius vector; for example a
            // uniform scale of 2 turns radius 3 into 6, and only the x direction is measured.
            Vector3d scaleVec = Util3D.xform(xform, new Vector3d(this.radius, 0, 0));
            double newRadius = scaleVec.length();
            Point3d newLoc = Util3D.xform(xform, this.location);
            // The room is looked up again at the moved centre; result is null when no room face is
            // found there and is passed on as it is.
            FindResult result = GeomUtil.findRoom(EvdatorApp.getApp().getData(), newLoc, 1, () -> {});
            
            return constructTransformedGeom(result, newLoc, newRadius);
        } // end transform()
        
        /**
         * Subclasses build the moved copy from the lookup result, which may be null.
         */
        protected abstract IGeom constructTransformedGeom(FindResult result, Point3d loc, double newRadius);
        
        public abstract void generateManipHandles(Consumer< ? super IHandle > handles);
        
        // handles require more than the IGeom to create, so this is a utility function to get a modified instance
        public abstract ACircleGeometry getConstructedTransform(ISchematicRoom room, Vector3d normal, Point3d location,
                double radius);
    }

    
    /**
     * Drag handle that resizes the circle: the drag is constrained to the circle's plane, and the
     * new radius is the distance from the unchanged centre to the dragged point.
     */
    public static class RadiusHandle implements IHandle {
        /**
         * Replaced by each modify call, so end returns the most recent rebuilt geometry.
         */
        private ACircleGeometry d_geom;
        
        public RadiusHandle(ACircleGeometry geom) {
            d_geom = geom;
        }
        
        @Override
        public boolean equals(Object obj) {
            // Any two radius handles compare equal, whatever geometry they hold.
            return obj instanceof RadiusHandle;
        }
        
        public IGeomNode getGeom() {
            // The handle is drawn as the circle's current outline.
            return GeomNodeUtil.newNode(ACircleGeometry.generateCircle(d_geom.location, d_geom.radius, d_geom.normal));
        }
        
        public Pair< SnapMode, IIsectFilter > getPickFilter() {
            return null;
        }
    
        public ISnapConstraint getConstraint(Point3d handleLoc) {
            // The drag stays in the plane through the centre with the circle's normal.
            return new PlanarConstraint(new Plane3d(d_geom.normal, d_geom.location));
        }

        public void begin(Point3d handleLoc, ISnapConstraint constraint) {}

        @Override
        public ACircleGeometry modify(IsectInfo constraintInfo, Point3d newLoc) {
            // For example a centre at (0,0,0) dragged to (3,4,0) gives radius 5, while room,
            // normal and centre are kept.
            double newRadius = newLoc.distance(d_geom.location);
            d_geom = d_geom.getConstructedTransform(d_geom.room, d_geom.normal, d_geom.location, newRadius);
            
            return d_geom;
        }

        @Override
        public ACircleGeometry end() {
            return d_geom;
        }
    }
    
    /** The handle for moving the geometry around */
    public static class LocationHandle implements IHandle {
        /** What the handle displays */
        public enum GEOM_TYPE {
            POINT,
            AREA
        }
        
        /**
         * Replaced by each modify call, so end returns the most recent rebuilt geometry.
         */
        private ACircleGeometry d_geom;
        private final GEOM_TYPE d_geomType;
        
        public LocationHandle(ACircleGeometry geom) {
            this(geom, GEOM_TYPE.POINT);
        }
        
        public LocationHandle(ACircleGeometry geom, GEOM_TYPE type) {
            d_geom = geom;
            d_geomType = type;
        }
        
        @Override
        public boolean equals(Object obj) {
            // Any two location handles compare equal, whatever geometry or display type they hold.
            return obj instanceof LocationHandle;
        }
        
        public IGeomNode getGeom() {
            // POINT shows only the centre point, while AREA shows the whole circle geometry.
            if (d_geomType.equals(GEOM_TYPE.POINT)) {
                return GeomNodeUtil.newNode(new Point(d_geom.location));
            }
            else if (d_geomType.equals(GEOM_TYPE.AREA)) {
                return GeomNodeUtil.newNode(d_geom);
            }
            else {
                assert false;
                return null;
            }
        }
        
        public Pair< SnapMode, IIsectFilter > getPickFilter() {
            // Picking is limited to room faces and uses two-pass filtered snapping.
            return new Pair<>(SnapMode.FILTERED_TWO_PASS, new DefaultFilter(ISchematicRoom.class, GeomType.FACE));
        }
        
        public ISnapConstraint getConstraint(Point3d handleLoc) {
            // No constraint is applied; the new position comes from picking alone.
            return null;
        }
        
        public void begin(Point3d handleLoc, ISnapConstraint constraint) {}
        
        @Override
        public ACircleGeometry modify(IsectInfo constraintInfo, Point3d newLoc) throws ManipException {
            // The room is found again at the drop point; if no room face lies there the move is
            // refused with ManipException, otherwise room, normal and centre come from the hit and
            // the radius is kept.
            FindResult result = findRoom(EvdatorApp.getApp().getData(), newLoc, 0, () -> {});
            if (result == null) {
                throw new ManipException();
            }
            d_geom = d_geom.getConstructedTransform(result.room, result.faceNormal, result.p, d_geom.radius);
            
            return d_geom;
        }
        
        @Override
        public ACircleGeometry end() {
            return d_geom;
        }
    }
    
    /* ------------------------------------------------------------------*
     |                             Props                                 |
     *------------------------------------------------------------------*/
    
    public static <ObjT extends IMerlinObj> DisplayProp< IMaterial[] > defineMaterialProp(PropertyDefs<ObjT> defs,
            Function<? super ObjT, IGeomNode> getGeom, Function<? super ObjT, IPropsSrc> getPropsSrc,
            TriConsumer<? super ObjT, ? super IGeomNode, IPropsSrc> setDisplayGeom,
            PropertyDefs.IRestoreProp<ObjT, IMaterial[], DisplayProp<IMaterial[]>> restoreDisplayGeom)
    {
        // Material array property: the getter reads per-primitive materials from the current
        // props, and the setter writes them into new props, adds texture coordinates when needed,
        // and passes both to setDisplayGeom; the dependency tracks the materials the array refers
        // to.
        return defs.storeAsPlainOldData(EvdatorData.MATERIAL)
            .attrGetter((prop, src) -> {
                IGeomNode geom = getGeom.apply(src);
                IPropsSrc propsSrc = getPropsSrc.apply(src);
                return extractMaterials(geom, propsSrc);
            }, null)
            .attrSetter((src, mats) -> {
                IGeomNode geom = getGeom.apply(src);
                IPropsSrc propsSrc = getPropsSrc.apply(src);
                // Texture coordinates are decided from the final props, so a newly applied
                // textured material also gets UVs.
                IPropsSrc finalProps = applyMaterials(geom, propsSrc, mats);
                IGeomNode finalGeom = finalizeTexCoords(geom, finalProps);
                setDisplayGeom.accept(src, finalGeom, finalProps);
            })
            .attrDependency(prop -> newMatDependency())
            .attrUndoPropRestore(restoreDisplayGeom)
            .attrSurrogateEquals(null)
            .attrFinish();
    }

    /** extract the per-primitive materials of @geom from @propsSrc. */
    public static IMaterial[] extractMaterials(IGeomNode geom, IPropsSrc propsSrc) {
        // Walks runs of equal props: getUniformCount gives how many consecutive primitives from
        // offset share props, and each run is filled at once; for example ten primitives in runs
        // of 4 and 6 take two iterations. Each count must be at least one for the loop to advance.
        int numPrims = geom.getNumPrims(7);
        IMaterial[] mats = new IMaterial[numPrims];
        for (int offset = 0; offset < numPrims;) {
            IMaterial pmat = propsSrc.get(offset).getMaterial();
            int ucount = propsSrc.getUniformCount(offset, numPrims - offset); // try to lump
            Arrays.fill(mats, offset, offset + ucount, pmat);
            offset += ucount;
        }
        return mats;
    }
    
    /** Apply @mats to the primitives of @geom, returning new props based on @propsSrc. */
    public static IPropsSrc applyMaterials(IGeomNode geom, IPropsSrc propsSrc, IMaterial[] mats) {
        PropsBuilder propsBuilder = new PropsBuilder();
        
        // A one-element array means one material for every primitive; any other length must match
        // the primitive count, which the assertion checks.
        int numPrims = mats.length != 1 ? mats.length : geom.getNumPrims(7);
        assert numPrims == geom.getNumPrims(7);
        for (int offset = 0; offset < numPrims;) {
            IPrimProps pprops = propsSrc.get(offset);
            int ucount = propsSrc.getUniformCount(offset, numPrims - offset);
            if (mats.length == 1) {
                // Materials are compared by identity, and props are replaced only when the
                // material object differs, so unchanged runs keep their props.
                if (pprops.getMaterial() != mats[0])
                    pprops = pprops.setMaterial(mats[0]);
                // With a single material, one entry covers the whole run.
                propsBuilder.add(pprops, ucount);
            }
            else {
                int end = offset + ucount;
                // With one material per primitive, a run can split into separately added
                // primitives because their materials may differ.
                for (int m = offset; m < end; m++) {
                    IPrimProps newPProps = (pprops.getMaterial() != mats[m]
                                                  ? pprops.setMaterial(mats[m])
                                                  : pprops);
                    propsBuilder.add(newPProps);
                }
            }
            offset += ucount;
        }
        
        assert propsBuilder.size() == numPrims;
        return propsBuilder.finalizeProps();
    }
    
    
    /**
     * Color property: the getter returns the shared opaque color, white when there are no
     * primitives, or a NonUniformColor when the primitives differ in RGB. The setter restores the
     * original props for a NonUniformColor and otherwise sets every run's RGB while keeping its
     * alpha. A SEARCH_COLOR wrapper property is defined alongside it.
     */
    public static <ObjT extends IMerlinObj> DisplayProp< Color > defineColorProp(PropertyDefs<ObjT> defs,
            Function<? super ObjT, IGeomNode> getGeom, Function<? super ObjT, IPropsSrc> getPropsSrc,
            TriConsumer<? super ObjT, ? super IGeomNode, IPropsSrc> setDisplayGeom,
            PropertyDefs.IRestoreProp<ObjT, Color, DisplayProp<Color>> restoreDisplayProps)
    {
        DisplayProp< Color > colorProp =
            defs.storeAsPlainOldData(EvdatorData.COLOR)
            .attrGetter((prop, src) -> {
                IGeomNode geom = getGeom.apply(src);
                IPropsSrc propsSrc = getPropsSrc.apply(src);
                int numPrims = geom.getNumPrims(7);
                if (numPrims == 0)
                    return Color.WHITE;
                
                Color c = null;
                for (int offset = 0; offset < numPrims;) {
                    Color pc = propsSrc.get(offset).getColor();
                    // Alpha is forced to 255 so only RGB is compared; transparency is handled by
                    // the opacity property.
                    pc = new Color(pc.getRed(), pc.getGreen(), pc.getBlue(), 255);
                    if (c == null)
                        c = pc;
                    else if (!c.equals(pc))
                        return new NonUniformColor(c, propsSrc); // special thing that knows the props.
                    
                    offset += propsSrc.getUniformCount(offset, numPrims - offset);
                }
                
                return c;
            }, null)
            .attrSetter((src, c) -> {
                IGeomNode geom = getGeom.apply(src);
                IPropsSrc propsSrc = getPropsSrc.apply(src);
                if ((c instanceof NonUniformColor)) { // if it came from a non-uniform output, just restore original
                    NonUniformColor nc = (NonUniformColor)c;
                    setDisplayGeom.accept(src, geom, nc.originalProps);
                }
                else {
                    PropsBuilder props = new PropsBuilder();
                    int numPrims = geom.getNumPrims(7);
                    for (int offset = 0; offset < numPrims;) {
                        IPrimProps pprops = propsSrc.get(offset);
                        int ucount = propsSrc.getUniformCount(offset, numPrims - offset);
                        Color oldColor = pprops.getColor();
                        int alpha = oldColor.getAlpha();
                        // A null color means white, and each run keeps its own alpha; for example
                        // setting red on a run with alpha 128 gives (255, 0, 0, 128).
                        Color newColor = (c == null
                                ? new Color(255, 255, 255, alpha)
                                : new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha));
                        if (!newColor.equals(oldColor))
                            pprops = pprops.setColor(ColorPool.get(newColor));
                        props.add(pprops, ucount);
                        offset += ucount;
                    }
                    
                    setDisplayGeom.accept(src, geom, props.finalizeProps());
                }
                
            })
            .attrSurrogateEquals(null)
            .attrUndoPropRestore(restoreDisplayProps)
            .attrFinish();
        
        // SEARCH_COLOR is stored as a wrapper whose getter returns the object's COLOR value.
        defs.storeAsWrapper(EvdatorData.SEARCH_COLOR)
            .attrGetter(obj -> obj.get(EvdatorData.COLOR), EvdatorData.COLOR)
            .attrFinish();
        
        return colorProp;
    }
    
    public static <ObjT extends IMerlinObj> DisplayProp< IOpacity > defineOpacityProp(PropertyDefs<ObjT> defs,
            Function<? super ObjT, IGeomNode> getGeom, Function<? super ObjT, IPropsSrc> getPropsSrc,
            TriConsumer<? super ObjT, ? super IGeomNode, IPropsSrc> setDisplayGeom,
            PropertyDefs.IRestoreProp<ObjT, IOpacity, DisplayProp<IOpacity>> restoreDisplayProps)
    {
        // Opacity property: the getter reports the shared alpha as a fraction from 0 to 1, gives 0
        // when there are no primitives, and returns NonUniformOpacity when alphas differ; the
        // setter restores the original props for NonUniformOpacity and otherwise writes one alpha
        // to every run.
        return defs.storeAsPlainOldData(EvdatorData.OPACITY)
            .attrGetter((prop, src) -> {
                IGeomNode geom = getGeom.apply(src);
                IPropsSrc propsSrc = getPropsSrc.apply(src);
                
                int numPrims = geom.getNumPrims(7);
                if (numPrims == 0)
                    return new Opacity(0);
                
                Float alpha = null;
                for (int offset = 0; offset < numPrims;) {
                    Color c = propsSrc.get(offset).getColor();
                    // For example alpha 51 gives 0.2.
                    float pAlpha = c.getAlpha() / 255f;
                    
                    if (alpha == null)
                        alpha = pAlpha;
                    else if (!theUtil.eq(alpha, pAlpha, 0.0))
                        return new NonUniformOpacity(propsSrc);
                    
                    offset += propsSrc.getUniformCount(offset, numPrims - offset);
                }
                return new Opacity(alpha);
            }, null)
            .attrSetter((src, value) -> {
                IGeomNode geom = getGeom.apply(src);
                IPropsSrc propsSrc = getPropsSrc.apply(src);
                
                if (value instanceof NonUniformOpacity) { // if it came from a non-uniform output, just restore original
                    NonUniformOpacity nuo = (NonUniformOpacity)value;
                    setDisplayGeom.accept(src, geom, nuo.originalProps);
                }
                else {
                    float val = value.getValue();
                    // The cast truncates rather than rounds: 0.5 gives 127, while 1.0 gives 255.
                    int alpha = (int)(val * 255);
                    PropsBuilder props = new PropsBuilder();
                    
                    int numPrims = geom.getNumPrims(7);
                    for (int offset = 0; offset < numPrims;) {
                        IPrimProps pprops = propsSrc.get(offset);
                        int ucount = propsSrc.getUniformCount(offset, numPrims - offset);
                        Color c = pprops.getColor();
                        
                        // Only runs whose alpha actually changes get new props; RGB is kept.
                        if (alpha != c.getAlpha()) {
                            c = new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
                            pprops = pprops.setColor(ColorPool.get(c));
                        }
                        
                        props.add(pprops, ucount);
                        offset += ucount;
                    }
                    
                    setDisplayGeom.accept(src, geom, props.finalizeProps());
                }
            })
            .attrUndoPropRestore(restoreDisplayProps)
            .attrSurrogateEquals(null)
            .attrFinish();
    }
    
    /** Add texture coords to @geom if needed by @props. */
    public static IGeomNode finalizeTexCoords(IGeomNode geom, IPropsSrc props) {
        // Every primitive's material is checked, and a texture on any one of them adds UVs to the
        // whole geometry.
        int numPrims = geom.getNumPrims(7);
        boolean needsTexCoords =
                IntStream.range(0, numPrims)
                         .mapToObj(i -> props.get(i).getMaterial())
                         .filter(m -> m != null)
                         .anyMatch(m -> m.getAttributes().hasTexture());
        return finalizeTexCoords(geom, needsTexCoords);
    }
    
    /** Add texture coords to @geom if needed by @mat. */
    public static IGeomNode finalizeTexCoords(IGeomNode geom, IMaterial mat) {
        return finalizeTexCoords(geom, mat != null && mat.getAttributes().hasTexture());
    }
    
    /** Add texture coords to @geom if needed by @needsTexCoords. */
    public static IGeomNode finalizeTexCoords(IGeomNode geom, boolean needsTexCoords) {
        if (!needsTexCoords)
            return geom;
        
        // Replace missing UVs with the default mapping.
        geom = geom.applyUVElements((uvset, ix, oldEl) -> oldEl == Elements.NO_UV ? DEFUV : oldEl);
        geom = geom.applyDefaultUVElements(DEFUV);
        
        return geom;
    }
    
    public static <SrcT extends IMerlinObj> DepCallback< EvdatorData, SrcT, IMaterial[] , IMaterial >
    newMatDependency()
    {
        // Weak dependency from a MATERIAL array to each material in it. On replacement, every
        // entry identical to old becomes repl, and an array whose entries all end up as the same
        // object collapses to one element, matching the single-material form read by
        // applyMaterials; for example [A, B] with B replaced by A becomes [A].
        return Dependencies.newDependency(EvdatorData.MATERIAL, DLink.WEAK, IMaterial.class, (md, src, mats) -> {
            return Stream.of(mats);
        }, Predicates.alwaysTrue(), (md, src, mats, old, repl) -> {
            // A null array has nothing to replace, so null is returned, and the assertion fails
            // when assertions are enabled.
            if (mats == null) {
                assert false;
                return null;
            }
            assert Sets.fromArrayIHS(mats).contains(old);

            // The array is copied before editing, so the passed-in array is left as it was.
            mats = Arrays.copyOf(mats, mats.length);
            Arrays.asList(mats).replaceAll(m -> (m == old ? repl : m));
            if (mats.length > 1 && MerlinUtil.isUniform(mats, (m1, m2) -> m1 == m2))
                mats = Arrays.copyOf(mats, 1);
            return mats;
        });
    }
    
    private static Collection< ? extends IPolygon > getPolys(IFace face, double faceError) {
        // A polygon is used as it is, and any other face is split into triangles at faceError.
        if (face instanceof IPolygon)
            return Collections.singleton((IPolygon)face);
        else
            return thunderheadeng.geometry.objs.GeomUtil.getTriangles(faceError, face);
    }

    /** Color standing for non-uniform colors; keeps the original props so they can be restored. */
    private static class NonUniformColor extends Color {
        private static final long serialVersionUID = -4143879041991746149L;
        ///CLOVER:OFF
        public final IPropsSrc originalProps;
        
        public NonUniformColor(Color subColor, IPropsSrc originalProps) {
            // Takes the RGB and alpha of the first color seen; the mix itself is kept in
            // originalProps.
            super(subColor.getRed(), subColor.getGreen(), subColor.getBlue(), subColor.getAlpha());
            this.originalProps = originalProps;
        }
        ///CLOVER:ON
    }

    /** Opacity standing for non-uniform opacities; keeps the original props so they can be restored. */
    private static class NonUniformOpacity implements IOpacity {
        ///CLOVER:OFF
        public final IPropsSrc originalProps;
        
        public NonUniformOpacity(IPropsSrc originalProps) {
            this.originalProps = originalProps;
        }
        
        @Override
        public float getValue() {
            // Reports the first primitive's alpha as a fraction, for example 204 gives 0.8; the
            // setter ignores this value and restores originalProps instead.
            return originalProps.get(0).getColor().getAlpha()/255f;
        }
        ///CLOVER:ON
    }

}
