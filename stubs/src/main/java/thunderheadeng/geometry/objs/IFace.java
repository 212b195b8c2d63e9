package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.util.Pair;

/** A face primitive. */
public interface IFace extends IPrimitive
{
	@Override
	default int getPrimType()
	{
		return FACES;
	}

	@Override
	AABox getBoundingBox(AABox box);

	/** The closest point of the face's surface to p, or null. */
	IPointProjection project(Runnable validateProgress, Point3d p, double tol);

	/** Triangles covering the face, and whether they run counter-clockwise as asked by ccw. */
	Pair<Mesh, Boolean> triangulate(double faceError, boolean ccw);

	/** A point projected onto a face. */
	public interface IPointProjection
	{
		Point3d get();

		Vector3d getNormal(boolean ccw);

		/** True when the projected point lies within the face's bounds (widened by tol). */
		boolean isWithinBounds(double tol);
	}
}
