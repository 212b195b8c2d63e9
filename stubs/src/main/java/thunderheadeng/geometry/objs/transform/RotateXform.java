package thunderheadeng.geometry.objs.transform;

import javax.vecmath.Matrix4d;

import thunderheadeng.geometry.Util;

/** Rotation by angle (radians, right hand) about an axis through the origin. */
public class RotateXform implements ITransform
{
	private static final long serialVersionUID = 1L;

	public final double x, y, z, angle;

	public RotateXform(double x, double y, double z, double angle)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		this.angle = angle;
	}

	@Override
	public Matrix4d toMatrix(boolean inverse)
	{
		return Util.rotMat(x, y, z, inverse ? -angle : angle);
	}
}
