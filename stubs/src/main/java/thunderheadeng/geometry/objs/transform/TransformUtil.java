package thunderheadeng.geometry.objs.transform;

import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/** Transform factories and queries. */
public final class TransformUtil
{
	public static final ITransform IDENTITY = new IdentityXform();
	public static final TransformInfo IDENTITY_INFO = new TransformInfo(IDENTITY);

	/** Accepts transforms that change lengths. */
	public static final Predicate<ITransform> SCALING_FILTER = TransformUtil::scales;

	private TransformUtil()
	{
	}

	public static ITransform translate(double x, double y, double z)
	{
		return new TranslateXform(x, y, z);
	}

	public static ITransform translate(Tuple3d v)
	{
		return new TranslateXform(v.x, v.y, v.z);
	}

	/** Rotation by angle (radians) about the axis (x, y, z) through the origin. */
	public static ITransform rotate(double x, double y, double z, double angle)
	{
		return new RotateXform(x, y, z, angle);
	}

	public static ITransform scale(double sx, double sy, double sz)
	{
		return new ScaleXform(sx, sy, sz);
	}

	/** The last part of xform (searching from last to first) that filter accepts, or null. */
	public static ITransform findTransformLastToFirst(ITransform xform, Predicate<? super ITransform> filter)
	{
		List<ITransform> parts = xform.getComponents();
		for( int m = parts.size() - 1; m >= 0; m-- )
			if( filter.test(parts.get(m)) )
				return parts.get(m);
		return null;
	}

	private static boolean scales(ITransform xform)
	{
		if( xform instanceof TranslateXform || xform instanceof RotateXform || xform instanceof IdentityXform )
			return false;
		Matrix4d m = xform.toMatrix(false);
		Matrix3d r = new Matrix3d();
		m.getRotationScale(r);
		for( int c = 0; c < 3; c++ ) {
			Vector3d col = new Vector3d();
			r.getColumn(c, col);
			if( Math.abs(col.length() - 1) > 1e-9 )
				return true;
		}
		return false;
	}

	private static final class IdentityXform implements ITransform
	{
		private static final long serialVersionUID = 1L;

		@Override
		public Matrix4d toMatrix(boolean inverse)
		{
			Matrix4d m = new Matrix4d();
			m.setIdentity();
			return m;
		}

		@Override
		public boolean isIdentity()
		{
			return true;
		}

		@Override
		public ITransform concatenate(ITransform next)
		{
			return next;
		}

		@Override
		public List<ITransform> getComponents()
		{
			return List.of();
		}

		private Object readResolve()
		{
			return IDENTITY;
		}
	}
}
