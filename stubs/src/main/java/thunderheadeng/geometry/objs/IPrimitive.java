package thunderheadeng.geometry.objs;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;

/** A single primitive: a point, a segment or a face. */
public interface IPrimitive extends IGeom
{
	/** The primitive's type bit ({@link #FACES}, {@link #EDGES} or {@link #POINTS}). */
	int getPrimType();

	@Override
	AABox getBoundingBox(AABox box);

	@Override
	default int getNumPrims(int types)
	{
		return (types & getPrimType()) != 0 ? 1 : 0;
	}

	@Override
	default void getAll(IResult<? super IPrimitive> result)
	{
		result.mark(this, Containment.INSIDE);
	}
}
