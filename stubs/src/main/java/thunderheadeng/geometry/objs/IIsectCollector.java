package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** Receives the points where a pick ray hits primitives. */
public interface IIsectCollector
{
	void addFace(Object source, Point3d p, int primIx, IFace face, Vector3d normal);
}
