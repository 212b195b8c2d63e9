package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

/** A 3-D curve p(t), 0 <= t <= 1. */
public interface IParametric3D extends Serializable
{
	Point3d get(double t);

	boolean isLinear();

	double length();

	/** A copy moved by xform. */
	IParametric3D transform(Matrix4d xform);

	/** The same curve run from end to start. */
	IParametric3D reverse();

	/** The curve in the local 2-D coordinates of plane, given the world-to-local transform of the plane. */
	IParametric2D projectToPlane(Plane3d plane, Matrix4d wlXform);
}
