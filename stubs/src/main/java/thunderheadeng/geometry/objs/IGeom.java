package thunderheadeng.geometry.objs;

import java.io.Serializable;
import java.util.function.Consumer;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;

/** A geometry object: a set of primitives that can be transformed into a new object. */
public interface IGeom extends ISearchable, Serializable
{
	/** A copy moved by ti (or this when nothing changes). */
	IGeom transform(TransformInfo ti, int options);

	/** Reports every primitive in order. */
	void getAll(IResult<? super IPrimitive> result);

	/** True when the geometry is a closed surface. */
	default boolean isShell()
	{
		return false;
	}

	default boolean isEmpty(boolean deep)
	{
		return getNumPrims(ALL) == 0;
	}

	@Override
	default AABox getBoundingBox(AABox box)
	{
		getAll((prim, c) -> prim.getBoundingBox(box));
		return box;
	}

	@Override
	default void find(ITest<AABox> test, IResult<? super FoundPrimitive> result)
	{
		int[] ix = { 0 };
		getAll((prim, c) -> {
			int primIx = ix[0]++;
			Containment ctmt = test.test(prim.getBoundingBox(new AABox()));
			if( ctmt.positive )
				result.mark(new FoundPrimitive(primIx, prim), ctmt);
		});
	}

	/** The transforms this geometry accepts. */
	default IDOF getDOF()
	{
		return IDOF.FREE;
	}

	/** Gives the handles that edit this geometry; none by default. */
	default void generateManipHandles(Consumer<? super IHandle> handles)
	{
	}
}
