package thunderheadeng.geometry.objs.transform;

import javax.vecmath.Matrix4d;

import thunderheadeng.geometry.Util;

/** Translation. */
public class TranslateXform implements ITransform
{
	private static final long serialVersionUID = 1L;

	public final double x, y, z;

	public TranslateXform(double x, double y, double z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	@Override
	public Matrix4d toMatrix(boolean inverse)
	{
		return inverse ? Util.translateMat(-x, -y, -z) : Util.translateMat(x, y, z);
	}
}
