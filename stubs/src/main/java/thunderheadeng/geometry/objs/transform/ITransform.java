package thunderheadeng.geometry.objs.transform;

import java.io.Serializable;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** A geometric transform; it can be chained and turned into a matrix. */
public interface ITransform extends Serializable
{
	/** The transform's matrix, or its inverse; a new matrix each call. */
	Matrix4d toMatrix(boolean inverse);

	/** This transform applied after next (matrix this * next). */
	default ITransform concatenate(ITransform next)
	{
		return new CompositeXform(this, next);
	}

	default TransformInfo getInfo()
	{
		return new TransformInfo(this);
	}

	default boolean isIdentity()
	{
		Matrix4d m = toMatrix(false);
		Matrix4d id = new Matrix4d();
		id.setIdentity();
		return m.epsilonEquals(id, 1e-12);
	}

	default boolean isInvertible()
	{
		return Math.abs(toMatrix(false).determinant()) > 1e-12;
	}

	/** The simple transforms this one is made of, first applied last. */
	default List<ITransform> getComponents()
	{
		return List.of(this);
	}

	/** Applies a transform to new copies of points and vectors. */
	public interface ITransformer
	{
		Point3d transformNew(Point3d p);

		Vector3d transformNew(Vector3d v);
	}
}
