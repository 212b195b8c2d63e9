package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

/** Gives a shared instance for equal points, so optimized geometry holds each point once. */
public interface IPointOptimizer
{
	Point3d getPoint(Point3d p);
}
