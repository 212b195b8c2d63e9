package evdator.geom;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Model;

/**
 * Finds the constrictions of a room: places where the boundary comes within a gap size of another
 * part of the boundary that is far from it along the boundary, such as a wall that stops just short
 * of another wall. Closing them with new boundary edges splits the room there.
 */
public class ModelConstrictor
{
    /** Tells the constrictor what the edges of the model are. */
    public static interface IEdgeClassifier
    {
        /** Edges of the boundary; the constrictions run between them. */
        boolean isBoundary(Edge edge);

        /** Edges inside the room, which a constriction may cross. */
        boolean isInternal(Edge edge);

        /** Whether a constriction may end in the middle of the edge rather than at an end. */
        boolean canSplit(Edge edge);

        /** Whether a constriction may end on the edge. */
        boolean isSplitTarget(Edge edge);
    }

    /**
     * Distances and segment parameters at or below this count as zero.
     */
    private static final double EPS = 1e-9;
    /** A gap is closed only if the way round along the boundary is longer than this many gap sizes. */
    private static final double DETOUR_FACTOR = 2;

    private ModelConstrictor()
    {
    }

    /**
     * An edge with its end vertices and their locations read out once.
     */
    private static class BEdge
    {
        final Edge edge;
        final Object v1, v2;
        final Point3d p1, p2;

        BEdge(Edge edge)
        {
            this.edge = edge;
            v1 = edge.v1;
            v2 = edge.v2;
            p1 = edge.v1.loc;
            p2 = edge.v2.loc;
        }
    }

    /**
     * @return the constriction edges, each as a line of points, shortest first.
     */
    public static List<List<Point3d>> findConstrictionEdges(Model model, IEdgeClassifier ecfr, double gapSize)
    {
        List<BEdge> boundary = new ArrayList<>();
        List<BEdge> targets = new ArrayList<>();
        List<BEdge> blocking = new ArrayList<>();
        // Vertices are keyed by identity, not by equals.
        Map<Object, List<BEdge>> vertEdges = new IdentityHashMap<>();
        Map<Object, Point3d> vertLocs = new IdentityHashMap<>();
        for (Edge edge : model.getEdges())
        {
            BEdge be = new BEdge(edge);
            // Every edge that is not internal blocks a constriction, whether it is boundary or
            // not.
            if (!ecfr.isInternal(edge))
                blocking.add(be);
            if (ecfr.isSplitTarget(edge))
                targets.add(be);
            // Only boundary edges join the walk along the boundary and give the start vertices.
            if (!ecfr.isBoundary(edge))
                continue;
            boundary.add(be);
            vertEdges.computeIfAbsent(be.v1, v -> new ArrayList<>()).add(be);
            vertEdges.computeIfAbsent(be.v2, v -> new ArrayList<>()).add(be);
            vertLocs.put(be.v1, be.p1);
            vertLocs.put(be.v2, be.p2);
        }

        List<Point3d[]> found = new ArrayList<>();
        for (Map.Entry<Object, Point3d> vert : vertLocs.entrySet())
        {
            Object v = vert.getKey();
            Point3d p = vert.getValue();
            // The walk stops at twice the gap size. Vertices beyond that are missing from the map
            // and count as infinitely far.
            Map<Object, Double> along = boundaryDistances(v, vertEdges, DETOUR_FACTOR * gapSize);
            Point3d best = null;
            double bestDist = Double.MAX_VALUE;
            for (BEdge t : targets)
            {
                // An edge that touches the start vertex is no gap.
                if (t.v1 == v || t.v2 == v)
                    continue;
                Point3d q = closestPoint(p, t.p1, t.p2);
                // Where the edge may not be split, the constriction ends at the nearer end of the
                // edge.
                if (!ecfr.canSplit(t.edge))
                    q = p.distance(t.p1) <= p.distance(t.p2) ? t.p1 : t.p2;
                double d = p.distance(q);
                // Skips points the vertex touches, gaps wider than gapSize, and any gap not
                // shorter than the best found so far.
                if (d <= EPS || d > gapSize || d >= bestDist)
                    continue;
                // Points close along the boundary are a corner or a short wall, not a gap.
                double way = Math.min(along.getOrDefault(t.v1, Double.MAX_VALUE) + t.p1.distance(q),
                        along.getOrDefault(t.v2, Double.MAX_VALUE) + t.p2.distance(q));
                // E.g. with gapSize 1, a target 0.8 away that is 1.5 round the boundary is
                // skipped, and one that is 3 round is kept.
                if (way <= DETOUR_FACTOR * gapSize)
                    continue;
                if (!isInside(model, p, q, blocking, v, t))
                    continue;
                best = q;
                bestDist = d;
            }
            if (best != null)
                found.add(new Point3d[] {new Point3d(p), new Point3d(best)});
        }

        // Shortest first; a gap found from both of its sides is closed once.
        found.sort((a, b) -> Double.compare(a[0].distance(a[1]), b[0].distance(b[1])));
        List<List<Point3d>> result = new ArrayList<>();
        List<Point3d> ends = new ArrayList<>();
        for (Point3d[] seg : found)
        {
            // A segment that starts where a shorter one ended is the same gap seen from its other
            // side.
            if (ends.stream().anyMatch(e -> e.distance(seg[0]) <= EPS))
                continue;
            ends.add(seg[1]);
            result.add(List.of(seg[0], seg[1]));
        }
        return result;
    }

    /** Distances along the boundary from a vertex, up to a limit. */
    private static Map<Object, Double> boundaryDistances(Object start, Map<Object, List<BEdge>> vertEdges, double limit)
    {
        Map<Object, Double> dist = new IdentityHashMap<>();
        // Shortest paths along the boundary. A vertex may be queued more than once; its first poll
        // carries its least distance.
        PriorityQueue<Object[]> open = new PriorityQueue<>((a, b) -> Double.compare((Double) a[1], (Double) b[1]));
        open.add(new Object[] {start, 0.0});
        while (!open.isEmpty())
        {
            Object[] entry = open.poll();
            Object v = entry[0];
            double d = (Double) entry[1];
            // Repeat polls and distances beyond the limit are dropped, so only vertices within the
            // limit get an entry.
            if (dist.containsKey(v) || d > limit)
                continue;
            dist.put(v, d);
            for (BEdge e : vertEdges.getOrDefault(v, List.of()))
            {
                Object other = e.v1 == v ? e.v2 : e.v1;
                if (!dist.containsKey(other))
                    open.add(new Object[] {other, d + e.p1.distance(e.p2)});
            }
        }
        return dist;
    }

    /** Whether the segment p-q runs over the room without crossing an edge it may not cross. */
    private static boolean isInside(Model model, Point3d p, Point3d q, List<BEdge> blocking, Object v, BEdge target)
    {
        Point3d mid = new Point3d();
        mid.interpolate(p, q, 0.5);
        // A midpoint in no face means the segment leaves the room.
        if (model.findFace(mid) == null)
            return false;
        for (BEdge e : blocking)
        {
            // The target and the edges at the start vertex meet the segment only at its ends.
            if (e == target || e.v1 == v || e.v2 == v)
                continue;
            double[] st = closestParams(p, q, e.p1, e.p2);
            // Contact at either end of the segment is not a crossing.
            if (st[0] <= EPS || st[0] >= 1 - EPS)
                continue;
            Point3d a = new Point3d(), b = new Point3d();
            a.interpolate(p, q, st[0]);
            b.interpolate(e.p1, e.p2, st[1]);
            // Segments that meet within EPS block the constriction.
            if (a.distance(b) <= EPS)
                return false;
        }
        return true;
    }

    private static Point3d closestPoint(Point3d p, Point3d a, Point3d b)
    {
        Vector3d ab = new Vector3d();
        ab.sub(b, a);
        double lenSq = ab.lengthSquared();
        double t = 0;
        if (lenSq > 0)
        {
            Vector3d ap = new Vector3d();
            ap.sub(p, a);
            // Clamped to the segment. A zero-length segment gives a.
            t = Math.max(0, Math.min(1, ap.dot(ab) / lenSq));
        }
        Point3d q = new Point3d();
        q.interpolate(a, b, t);
        return q;
    }

    /** Parameters s, t of the closest points of segments p1-q1 and p2-q2. */
    private static double[] closestParams(Point3d p1, Point3d q1, Point3d p2, Point3d q2)
    {
        Vector3d d1 = new Vector3d(), d2 = new Vector3d(), r = new Vector3d();
        d1.sub(q1, p1);
        d2.sub(q2, p2);
        r.sub(p1, p2);
        double a = d1.dot(d1), e = d2.dot(d2), f = d2.dot(r);
        double s, t;
        // Both segments are points, so both parameters are 0.
        if (a <= EPS && e <= EPS)
            return new double[] {0, 0};
        if (a <= EPS)
        {
            s = 0;
            t = clamp(f / e);
        }
        else
        {
            double c = d1.dot(r);
            if (e <= EPS)
            {
                t = 0;
                s = clamp(-c / a);
            }
            else
            {
                double b = d1.dot(d2), denom = a * e - b * b;
                // Parallel segments (denom 0) start from s = 0.
                s = denom != 0 ? clamp((b * f - c * e) / denom) : 0;
                t = (b * s + f) / e;
                // If t falls off the second segment, it is clamped to that end and s is found
                // again for it.
                if (t < 0)
                {
                    t = 0;
                    s = clamp(-c / a);
                }
                else if (t > 1)
                {
                    t = 1;
                    s = clamp((b - c) / a);
                }
            }
        }
        return new double[] {s, t};
    }

    private static double clamp(double x)
    {
        return Math.max(0, Math.min(1, x));
    }
}
