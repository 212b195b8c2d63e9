package thunderheadeng.geometry.objs.transform;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.IDOF;

/** A transform with its matrix worked out. */
public class TransformInfo
{
	public final ITransform xform;
	private final Matrix4d d_matrix;
	private final boolean d_identity;

	public TransformInfo(ITransform xform)
	{
		this.xform = xform;
		d_matrix = xform.toMatrix(false);
		d_identity = xform.isIdentity();
	}

	public TransformInfo(Matrix4d matrix)
	{
		this(new MatrixXform(matrix));
	}

	/** A copy of the matrix. */
	public Matrix4d getMatrix()
	{
		return new Matrix4d(d_matrix);
	}

	public boolean isIdentity()
	{
		return d_identity;
	}

	public boolean isAccepted(IDOF dof)
	{
		return dof.accept(this);
	}

	/** This transform applied after next. */
	public TransformInfo concatenate(ITransform next)
	{
		return new TransformInfo(xform.concatenate(next));
	}

	public ITransform.ITransformer getTransformer()
	{
		return new ITransform.ITransformer()
		{
			@Override
			public Point3d transformNew(Point3d p)
			{
				Point3d r = new Point3d(p);
				d_matrix.transform(r);
				return r;
			}

			@Override
			public Vector3d transformNew(Vector3d v)
			{
				Vector3d r = new Vector3d(v);
				d_matrix.transform(r);
				return r;
			}
		};
	}
}
