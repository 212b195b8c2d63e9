package thunderheadeng.geometry.objs;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;

/** Geometry with no primitives. */
public final class EmptyGeom implements IGeom
{
	private static final long serialVersionUID = 1L;

	public static final EmptyGeom INSTANCE = new EmptyGeom();

	private EmptyGeom()
	{
	}

	private Object readResolve()
	{
		return INSTANCE;
	}

	@Override
	public int getNumPrims(int types)
	{
		return 0;
	}

	@Override
	public void getAll(IResult<? super IPrimitive> result)
	{
	}

	@Override
	public AABox getBoundingBox(AABox box)
	{
		return box;
	}

	@Override
	public IGeom transform(TransformInfo ti, int options)
	{
		return this;
	}
}
