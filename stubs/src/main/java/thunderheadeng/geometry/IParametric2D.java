package thunderheadeng.geometry;

import javax.vecmath.Point2d;

/** A 2-D curve p(t), 0 <= t <= 1. */
public interface IParametric2D
{
	Point2d get(double t);

	boolean isLinear();
}
