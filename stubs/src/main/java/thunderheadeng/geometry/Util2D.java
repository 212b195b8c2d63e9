package thunderheadeng.geometry;

import javax.vecmath.Point2d;
import javax.vecmath.Tuple2d;
import javax.vecmath.Vector2d;

/** 2-D vector helpers. */
public final class Util2D
{
	private Util2D()
	{
	}

	/** Signed angle (radians, counter-clockwise positive, -pi..pi) that turns a onto b. */
	public static double angle(Vector2d a, Vector2d b)
	{
		return Math.atan2(a.x * b.y - a.y * b.x, a.x * b.x + a.y * b.y);
	}

	public static Point2d linePoint(Point2d p, Vector2d dir, double t)
	{
		return new Point2d(p.x + t * dir.x, p.y + t * dir.y);
	}

	/** The vector from a to b. */
	public static Vector2d vector(Tuple2d a, Tuple2d b)
	{
		return new Vector2d(b.x - a.x, b.y - a.y);
	}
}
