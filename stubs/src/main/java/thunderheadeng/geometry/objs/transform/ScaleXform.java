package thunderheadeng.geometry.objs.transform;

import javax.vecmath.Matrix4d;

import thunderheadeng.geometry.Util;

/** Scaling about the origin. */
public class ScaleXform implements ITransform
{
	private static final long serialVersionUID = 1L;

	public final double sx, sy, sz;

	public ScaleXform(double sx, double sy, double sz)
	{
		this.sx = sx;
		this.sy = sy;
		this.sz = sz;
	}

	@Override
	public Matrix4d toMatrix(boolean inverse)
	{
		return inverse ? Util.scaleMat(1 / sx, 1 / sy, 1 / sz) : Util.scaleMat(sx, sy, sz);
	}
}
