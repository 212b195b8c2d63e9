package evdator.geom;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

import thunderheadeng.geometry.IParametric2D;

/**
 * Intersections in the plane.
 */
public class Inter2D
{
    /** Pieces a curve of the boundary is cut into when it is not straight. */
    private static final int CURVE_PIECES = 16;

    private Inter2D()
    {
    }

    /**
     * Trims the line start + t * dir to the inside of a closed boundary made of curves (even-odd
     * rule).
     * @return the parameter ranges {t0, t1} of the line that lie inside, in increasing order.
     */
    public static List<double[]> trimLineToPoly(List<? extends IParametric2D> poly, Point2d start, Vector2d dir, double tol)
    {
        List<Double> crossings = new ArrayList<>();
        double dirLenSq = dir.lengthSquared();
        // A zero direction has no parameter along it, so no ranges are returned.
        if (dirLenSq == 0)
            return new ArrayList<>();
        // Signed distance of a point from the line, and its parameter along it.
        Vector2d normal = new Vector2d(-dir.y, dir.x);
        // Unit normal, so d1 and d2 below are true distances that can be compared with tol.
        normal.normalize();
        for (IParametric2D curve : poly)
        {
            // A straight curve needs one chord. Any other curve is cut into 16 chords, so
            // crossings on it are approximate.
            int pieces = curve.isLinear() ? 1 : CURVE_PIECES;
            Point2d p1 = curve.get(0);
            for (int m = 1; m <= pieces; m++)
            {
                Point2d p2 = curve.get((double) m / pieces);
                double d1 = normal.x * (p1.x - start.x) + normal.y * (p1.y - start.y);
                double d2 = normal.x * (p2.x - start.x) + normal.y * (p2.y - start.y);
                // A point within tol of the line counts as on its negative side, so a vertex on it
                // is crossed once or not at all.
                if ((d1 > tol) != (d2 > tol))
                {
                    // Fraction of the chord at which the distance reaches zero, clamped against
                    // rounding; e.g. d1 = 2 and d2 = -1 give 2/3.
                    double s = Math.max(0, Math.min(1, d1 / (d1 - d2)));
                    double x = p1.x + s * (p2.x - p1.x), y = p1.y + s * (p2.y - p1.y);
                    // Parameter t of the crossing: its projection on dir divided by |dir|², so
                    // that t = 1 is start + dir.
                    crossings.add(((x - start.x) * dir.x + (y - start.y) * dir.y) / dirLenSq);
                }
                p1 = p2;
            }
        }
        crossings.sort(null);
        List<double[]> result = new ArrayList<>();
        // Sorted crossings pair as enter and leave (1st with 2nd, 3rd with 4th). An odd last
        // crossing is dropped.
        for (int m = 0; m + 1 < crossings.size(); m += 2)
            result.add(new double[] {crossings.get(m), crossings.get(m + 1)});
        return result;
    }
}
