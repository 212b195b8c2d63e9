package thunderheadeng.geometry.objs;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;

/**
 * What geometry and geometry nodes share: primitives counted by type and found by a box test.
 * Primitive type bits: {@link #FACES}, {@link #EDGES}, {@link #POINTS}. Primitives are numbered
 * in traversal order over all types.
 */
public interface ISearchable
{
	int FACES = 1;
	int EDGES = 2;
	int POINTS = 4;
	int ALL = 7;

	/** Number of primitives whose type bit is in types. */
	int getNumPrims(int types);

	/** Adds the bounds of the geometry to box and returns box. */
	AABox getBoundingBox(AABox box);

	/** Reports every primitive whose bounding box passes test. */
	void find(ITest<AABox> test, IResult<? super FoundPrimitive> result);

	/** A primitive found by a search, with its index and element values. */
	public static class FoundPrimitive
	{
		public final int primIx;
		public final IPrimitive prim;
		public final IPrimElements elements;

		public FoundPrimitive(int primIx, IPrimitive prim)
		{
			this(primIx, prim, Elements.NO_ELEMENTS);
		}

		public FoundPrimitive(int primIx, IPrimitive prim, IPrimElements elements)
		{
			this.primIx = primIx;
			this.prim = prim;
			this.elements = elements;
		}
	}
}
