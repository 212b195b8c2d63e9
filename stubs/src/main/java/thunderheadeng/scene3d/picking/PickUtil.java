// Stand-in for the native 3D renderer (framework scene3d): picking in Java. Breaks display geometry into plain
// primitives (faces as point loops, edges, vertices) and casts rays and boxes against them.
package thunderheadeng.scene3d.picking;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.nativebuffered.GeomDisplay;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.nativebuffered.View;
import thunderheadeng.util.Pair;

public class PickUtil
{
    /** How near the cursor, in pixels, edges and vertices are hit in a view. */
    public static final double PICK_PIXELS = 4;

    /** Edges and vertices are hit within this many world units, plus this much per unit of ray length. */
    private static double s_absTol = 1e-6, s_relTol = 0.004;

    private PickUtil()
    {
    }

    /** One primitive of a display geometry, in world coordinates. */
    public static final class Prim
    {
        public final GeomType type;
        /** Index in the geometry's primitive order (the index of its props). */
        public final int primIx;
        /** Faces: the boundary loops; edges: the polyline; vertices: the point. */
        public final Point3d[][] points;
        /** Faces: the unit normal; otherwise null. */
        public final Vector3d normal;
        public final AABox bounds;
        public final IPrimElements elements;
        public final IPrimProps props;
        /** The geometry's own primitive object. */
        public final Object prim;
        /** Faces: whether each loop is a piece of its own (triangles of a curved face) rather than a boundary. */
        public final boolean pieces;

        Prim(GeomType type, int primIx, Point3d[][] points, Vector3d normal, IPrimElements elements, IPrimProps props,
                Object prim, boolean pieces)
        {
            this.pieces = pieces;
            this.type = type;
            this.primIx = primIx;
            this.points = points;
            this.normal = normal;
            this.elements = elements;
            this.props = props;
            this.prim = prim;
            AABox b = new AABox();
            for (Point3d[] loop : points)
                for (Point3d p : loop)
                    b.add(p);
            this.bounds = b;
        }

        public Color getColor()
        {
            return props == null ? null : props.getColor();
        }

        public double getEdgeWidth()
        {
            return props == null ? 1 : props.getEdgeWidth();
        }

        public double getPointSize()
        {
            return props instanceof IPrimProps.Vertex v ? v.size : 3;
        }
    }

    /** The primitives of geom, in its primitive order. */
    public static List<Prim> getPrims(DisplayGeom geom)
    {
        List<Prim> prims = new ArrayList<>();
        if (geom == null || geom.node == null) return prims;
        PrimReader.read(geom.node, geom.props, prims);
        return prims;
    }

    /** Sets how near a ray must pass edges and vertices to hit them (world units, and per unit of ray length). */
    private static void setTolerance(double abs, double perLength)
    {
        s_absTol = abs;
        s_relTol = perLength;
    }

    /** Reports to isects where the ray (rayBegin + t * rayDirN, 0 <= t <= maxDist) meets geom. */
    public static void pickPoints(Object obj, DisplayGeom geom, IIsectCollector isects, IIsectFilter filter,
            Point3d rayBegin, Vector3d rayDirN, double maxDist)
    {
        pickPoints(obj, getPrims(geom), isects, filter, rayBegin, rayDirN, maxDist);
    }

    static void pickPoints(Object obj, List<Prim> prims, IIsectCollector isects, IIsectFilter filter,
            Point3d rayBegin, Vector3d rayDirN, double maxDist)
    {
        int n = 0;
        for (Prim prim : prims)
        {
            if (++n % 256 == 0) isects.validate();
            if (filter != null && !filter.acceptGeomType(prim.type)) continue;
            if (!rayHitsBox(rayBegin, rayDirN, maxDist, prim.bounds, tol(maxDist))) continue;
            switch (prim.type)
            {
            case FACE -> {
                Point3d p = rayFace(rayBegin, rayDirN, maxDist, prim);
                if (p == null) break;
                Vector3d normal = new Vector3d(prim.normal);
                Supplier<IFace> face = () -> prim.prim instanceof IFace f ? f : null;
                isects.addFace(obj, p, prim.primIx, face, () -> new Vector3d(normal), prim.elements, prim.props);
            }
            case EDGE -> {
                Point3d p = null;
                for (int i = 0; i < prim.points.length && p == null; i++)
                    p = rayPolyline(rayBegin, rayDirN, maxDist, prim.points[i]);
                if (p != null) isects.addNonFace(obj, p, GeomType.EDGE, prim.primIx, prim.elements);
            }
            case VERTEX -> {
                Point3d v = prim.points[0][0];
                double t = along(rayBegin, rayDirN, v);
                if (t >= 0 && t <= maxDist && distToRay(rayBegin, rayDirN, v) <= tol(t))
                    isects.addNonFace(obj, new Point3d(v), GeomType.VERTEX, prim.primIx, prim.elements);
            }
            }
        }
    }

    /** Reports to result the primitives of geom that lie at least partly in region. */
    public static void pickBox(Object obj, DisplayGeom geom, IBoxCollector result, IIsectFilter filter,
            ConvexHull region)
    {
        try
        {
            for (Prim prim : getPrims(geom))
            {
                if (filter != null && !filter.acceptGeomType(prim.type)) continue;
                if (!region.containsAtLeastPart(prim.bounds)) continue;
                if (prim.type == GeomType.FACE)
                    result.addFace(obj, prim.primIx,
                        () -> new Pair<>(prim.bounds.getCenter(), new Vector3d(prim.normal)), prim.elements,
                        prim.props);
                else
                    result.addNonFace(obj, prim.primIx, prim.elements);
            }
        }
        catch (CancelObjectPicking e)
        {
            // The collector has what it wants of this object.
        }
    }

    /**
     * The hits of a ray (rayDir a unit vector, up to maxDist) on what the view shows: the visible displays of its
     * visible scenes whose sources are IPickable; nearest first.
     */
    public static List<IsectInfo> pickView(View view, Point3d rayBegin, Vector3d rayDir, double maxDist,
            Runnable validate)
    {
        List<IsectInfo> hits = new ArrayList<>();
        IIsectFilter all = new DefaultFilter();
        // Edges and vertices count within PICK_PIXELS of the cursor: the world size of a pixel grows
        // linearly along the ray (not at all in an orthographic view).
        double step = Math.max(maxDist * 1e-3, 1e-9);
        Point3d further = new Point3d(rayDir);
        further.scaleAdd(step, rayBegin);
        double px0 = view.getPixelSize(rayBegin), px1 = view.getPixelSize(further);
        setTolerance(PICK_PIXELS * px0, PICK_PIXELS * Math.max(0, px1 - px0) / step);
        for (ModelScene scene : new ArrayList<>(view.getScenes()))
        {
            if (!scene.isVisible()) continue;
            for (Object o : scene.getObjects())
            {
                if (!(o instanceof GeomDisplay gd) || !gd.isVisible() || !(gd.getSource() instanceof IPickable p))
                    continue;
                Matrix4d x = toWorld(scene, gd);
                Matrix4d inv = null;
                Point3d b = rayBegin;
                Vector3d d = rayDir;
                double max = maxDist;
                if (x != null)
                {
                    inv = new Matrix4d(x);
                    inv.invert();
                    b = new Point3d(rayBegin);
                    inv.transform(b);
                    d = new Vector3d(rayDir);
                    inv.transform(d);
                    double len = d.length();
                    d.scale(1 / len);
                    max = maxDist * len;
                }
                p.pickPoints(new Collector(hits, scene, x, validate), all, b, d, max, rayTest(b, d, max),
                    gd.getDisplayProps());
            }
        }
        hits.sort(Comparator.comparingDouble(h -> h.isectPoint.distanceSquared(rayBegin)));
        return hits;
    }

    /** The objects with displayed geometry at least partly in the screen rectangle (pixels) of the view. */
    public static Set<Object> pickViewBox(View view, double x0, double y0, double x1, double y1, IIsectFilter filter)
    {
        double xa = Math.min(x0, x1), xb = Math.max(x0, x1), ya = Math.min(y0, y1), yb = Math.max(y0, y1);
        Point3d[] near = { corner(view, xa, ya, 0), corner(view, xb, ya, 0), corner(view, xb, yb, 0),
            corner(view, xa, yb, 0) };
        Point3d[] far = { corner(view, xa, ya, 1), corner(view, xb, ya, 1), corner(view, xb, yb, 1),
            corner(view, xa, yb, 1) };
        Point3d inside = new Point3d();
        for (int i = 0; i < 4; i++)
        {
            inside.add(near[i]);
            inside.add(far[i]);
        }
        inside.scale(1.0 / 8);
        List<Plane3d> planes = new ArrayList<>();
        for (int i = 0; i < 4; i++)
            planes.add(outward(near[i], near[(i + 1) % 4], far[i], inside));
        planes.add(outward(near[0], near[1], near[2], inside));
        planes.add(outward(far[0], far[1], far[2], inside));
        ConvexHull region = new ConvexHull(planes);

        Set<Object> result = new LinkedHashSet<>();
        IBoxCollector col = new IBoxCollector()
        {
            @Override
            public void addFace(Object obj, int primIx, Supplier<Pair<Point3d, Vector3d>> getPointAndNormal,
                    IPrimElements faceElements, IPrimProps faceProps) throws CancelObjectPicking
            {
                result.add(obj);
                throw new CancelObjectPicking();
            }

            @Override
            public void addNonFace(Object obj, int primIx, IPrimElements primElements) throws CancelObjectPicking
            {
                result.add(obj);
                throw new CancelObjectPicking();
            }
        };
        for (ModelScene scene : new ArrayList<>(view.getScenes()))
        {
            if (!scene.isVisible() || scene.getTransform() != null) continue;
            for (Object o : scene.getObjects())
            {
                if (o instanceof GeomDisplay gd && gd.isVisible() && gd.getSource() instanceof IPickable p
                    && (filter == null || filter.acceptObject(p)))
                    p.pickBox(col, filter == null ? new DefaultFilter() : filter, region, gd.getDisplayProps());
            }
        }
        return result;
    }

    private static Point3d corner(View view, double x, double y, double depth)
    {
        return view.screenToWorld(new Point3d(x, y, depth));
    }

    /** The plane through a, b, c with its normal away from inside. */
    private static Plane3d outward(Point3d a, Point3d b, Point3d c, Point3d inside)
    {
        Vector3d u = new Vector3d(), v = new Vector3d(), n = new Vector3d();
        u.sub(b, a);
        v.sub(c, a);
        n.cross(u, v);
        n.normalize();
        Vector3d toIn = new Vector3d();
        toIn.sub(inside, a);
        if (n.dot(toIn) > 0) n.negate();
        return new Plane3d(n, a);
    }

    /** The scene's and display's transform (display geometry to world), or null for none. */
    private static Matrix4d toWorld(ModelScene scene, GeomDisplay gd)
    {
        Matrix4d sx = scene.getTransform();
        Matrix4d ax = gd.getTransformAnim() == null ? null : gd.getTransformAnim().getTransform();
        if (sx == null) return ax;
        if (ax != null) sx.mul(ax);
        return sx;
    }

    /** Turns collector calls into hits (in world coordinates), dropping those the scene culls. */
    private static final class Collector implements IIsectCollector
    {
        private final List<IsectInfo> d_hits;
        private final ModelScene d_scene;
        private final Matrix4d d_toWorld, d_normalToWorld;
        private final Runnable d_validate;

        Collector(List<IsectInfo> hits, ModelScene scene, Matrix4d toWorld, Runnable validate)
        {
            d_hits = hits;
            d_scene = scene;
            d_toWorld = toWorld;
            d_validate = validate;
            if (toWorld == null) d_normalToWorld = null;
            else
            {
                d_normalToWorld = new Matrix4d(toWorld);
                d_normalToWorld.invert();
                d_normalToWorld.transpose();
            }
        }

        private Point3d world(Point3d p)
        {
            Point3d w = new Point3d(p);
            if (d_toWorld != null) d_toWorld.transform(w);
            return w;
        }

        private void add(IsectInfo info)
        {
            if (!d_scene.isCulled(new AABox(info.isectPoint))) d_hits.add(info);
        }

        @Override
        public void validate()
        {
            d_validate.run();
        }

        @Override
        public void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal,
                IPrimElements faceElements, IPrimProps faceProps)
        {
            Supplier<Vector3d> normal = getNormal;
            if (getNormal != null && d_normalToWorld != null)
            {
                normal = () -> {
                    Vector3d n = new Vector3d(getNormal.get());
                    d_normalToWorld.transform(n);
                    n.normalize();
                    return n;
                };
            }
            add(new IsectInfo(GeomType.FACE, obj, world(p), getPrim, normal, faceElements, faceProps, null));
        }

        @Override
        public void addNonFace(Object obj, Point3d p, GeomType type, int primIx, IPrimElements primElements)
        {
            add(new IsectInfo(type, obj, world(p), null, null, primElements, null, null));
        }

        @Override
        public void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim)
        {
            add(new IsectInfo(type, obj, world(p), () -> prim, null, null, null, null));
        }
    }

    private static double tol(double t)
    {
        return s_absTol + s_relTol * Math.max(0, t);
    }

    /** A test of boxes against the ray (as spatial searches take it). */
    private static ITest<AABox> rayTest(Point3d rayBegin, Vector3d rayDirN, double maxDist)
    {
        return box -> rayHitsBox(rayBegin, rayDirN, maxDist, box, tol(maxDist)) ? Containment.INTERSECTS
            : Containment.OUTSIDE;
    }

    private static boolean rayHitsBox(Point3d o, Vector3d d, double maxT, AABox box, double tol)
    {
        if (box == null || !box.isValid()) return false;
        double[] org = { o.x, o.y, o.z }, dir = { d.x, d.y, d.z };
        double[] min = { box.getMinX() - tol, box.getMinY() - tol, box.getMinZ() - tol };
        double[] max = { box.getMaxX() + tol, box.getMaxY() + tol, box.getMaxZ() + tol };
        double t0 = 0, t1 = maxT;
        for (int i = 0; i < 3; i++)
        {
            if (Math.abs(dir[i]) < 1e-300)
            {
                if (org[i] < min[i] || org[i] > max[i]) return false;
                continue;
            }
            double ta = (min[i] - org[i]) / dir[i], tb = (max[i] - org[i]) / dir[i];
            t0 = Math.max(t0, Math.min(ta, tb));
            t1 = Math.min(t1, Math.max(ta, tb));
            if (t0 > t1) return false;
        }
        return true;
    }

    private static double along(Point3d o, Vector3d d, Point3d p)
    {
        return (p.x - o.x) * d.x + (p.y - o.y) * d.y + (p.z - o.z) * d.z;
    }

    private static double distToRay(Point3d o, Vector3d d, Point3d p)
    {
        double t = along(o, d, p);
        Point3d q = new Point3d(d);
        q.scaleAdd(t, o);
        return q.distance(p);
    }

    /** Where the ray meets the face (inside its loops, even-odd), or null. */
    private static Point3d rayFace(Point3d o, Vector3d d, double maxT, Prim prim)
    {
        Vector3d n = prim.normal;
        if (n == null) return null;
        double denom = n.dot(d);
        if (Math.abs(denom) < 1e-12) return null;
        Point3d p0 = prim.points[0][0];
        double t = (n.x * (p0.x - o.x) + n.y * (p0.y - o.y) + n.z * (p0.z - o.z)) / denom;
        if (t < 0 || t > maxT) return null;
        Point3d p = new Point3d(d);
        p.scaleAdd(t, o);
        if (!prim.pieces) return inside(p, n, prim.points) ? p : null;
        for (Point3d[] tri : prim.points)
            if (inside(p, n, new Point3d[][] { tri })) return p;
        return null;
    }

    /** Even-odd test of p (on the loops' plane) against the loops, projected along the normal's largest axis. */
    static boolean inside(Point3d p, Vector3d n, Point3d[][] loops)
    {
        double ax = Math.abs(n.x), ay = Math.abs(n.y), az = Math.abs(n.z);
        int drop = ax >= ay && ax >= az ? 0 : ay >= az ? 1 : 2;
        double px = planeCoord(p, drop, 0), py = planeCoord(p, drop, 1);
        boolean in = false;
        for (Point3d[] loop : loops)
        {
            for (int i = 0, j = loop.length - 1; i < loop.length; j = i++)
            {
                double xi = planeCoord(loop[i], drop, 0), yi = planeCoord(loop[i], drop, 1),
                    xj = planeCoord(loop[j], drop, 0), yj = planeCoord(loop[j], drop, 1);
                if ((yi > py) != (yj > py) && px < (xj - xi) * (py - yi) / (yj - yi) + xi) in = !in;
            }
        }
        return in;
    }

    /** Coordinate k (0 or 1) of p in the plane that leaves out axis drop. */
    private static double planeCoord(Point3d p, int drop, int k)
    {
        int axis = drop == 0 ? 1 + k : drop == 1 ? (k == 0 ? 0 : 2) : k;
        return axis == 0 ? p.x : axis == 1 ? p.y : p.z;
    }

    /** The point of the polyline nearest the ray, when the ray passes within tolerance; else null. */
    private static Point3d rayPolyline(Point3d o, Vector3d d, double maxT, Point3d[] pts)
    {
        Point3d best = null;
        double bestDist = Double.MAX_VALUE;
        for (int i = 0; i + 1 < pts.length; i++)
        {
            Point3d a = pts[i], b = pts[i + 1];
            Vector3d u = new Vector3d();
            u.sub(b, a);
            Vector3d w = new Vector3d();
            w.sub(a, o);
            double uu = u.dot(u), ud = u.dot(d), uw = u.dot(w), dw = d.dot(w);
            double den = uu - ud * ud;
            // s along the segment (0..1), t along the ray.
            double s = den < 1e-18 * Math.max(uu, 1e-300) ? 0 : (ud * dw - uw) / den;
            s = uu == 0 ? 0 : Math.max(0, Math.min(1, s));
            Point3d q = new Point3d(u);
            q.scaleAdd(s, a);
            double t = along(o, d, q);
            if (t < 0 || t > maxT) continue;
            double dist = distToRay(o, d, q);
            if (dist <= tol(t) && dist < bestDist)
            {
                bestDist = dist;
                best = q;
            }
        }
        return best;
    }

    /** The props of primitive primIx. */
    static IPrimProps props(IPropsSrc src, int primIx)
    {
        return src == null ? IPickable.DEF_PROPS : src.get(primIx);
    }
}
