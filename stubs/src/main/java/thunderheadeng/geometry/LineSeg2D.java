package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point2d;

/** Straight 2-D segment from p1 (t=0) to p2 (t=1). */
public class LineSeg2D implements IParametric2D, Serializable
{
	private static final long serialVersionUID = 1L;

	public final Point2d p1;
	public final Point2d p2;

	public LineSeg2D(Point2d p1, Point2d p2)
	{
		this.p1 = p1;
		this.p2 = p2;
	}

	@Override
	public Point2d get(double t)
	{
		return new Point2d(p1.x + t * (p2.x - p1.x), p1.y + t * (p2.y - p1.y));
	}

	@Override
	public boolean isLinear()
	{
		return true;
	}
}
