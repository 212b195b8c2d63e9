package thunderheadeng.geometry;

import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.util.List;

import javax.vecmath.Point2d;

/** Java2D shape helpers. */
public final class ShapeUtil
{
	/** Number of pieces a curved parametric curve is drawn with. */
	private static final int CURVE_STEPS = 16;

	private ShapeUtil()
	{
	}

	/** Appends the chained curves to path as one closed sub-path. */
	public static void appendAsSubPath(Path2D path, List<? extends IParametric2D> curves)
	{
		boolean first = true;
		for( IParametric2D curve : curves ) {
			if( first ) {
				Point2d p = curve.get(0);
				path.moveTo(p.x, p.y);
				first = false;
			}
			int steps = curve.isLinear() ? 1 : CURVE_STEPS;
			for( int m = 1; m <= steps; m++ ) {
				Point2d p = curve.get(m / (double) steps);
				path.lineTo(p.x, p.y);
			}
		}
		if( !first )
			path.closePath();
	}

	/** Circle of radius r about the origin. */
	public static Ellipse2D.Double newCircle(double r)
	{
		return new Ellipse2D.Double(-r, -r, 2 * r, 2 * r);
	}

	/**
	 * Open circular arc about (cx, cy) from angle start through extent (radians, counter-clockwise
	 * in a y-up frame when ccw is true, clockwise otherwise).
	 */
	public static Arc2D.Double newCircularArc(double cx, double cy, double r, double start, double extent, boolean ccw)
	{
		// Arc2D measures angles clockwise in y-up coordinates, so both are negated for ccw arcs.
		double s = -Math.toDegrees(start);
		double e = Math.toDegrees(extent);
		return new Arc2D.Double(cx - r, cy - r, 2 * r, 2 * r, s, ccw ? -e : e, Arc2D.OPEN);
	}
}
