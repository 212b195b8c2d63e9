package thunderheadeng.geometry.nmt;

import java.util.function.Predicate;

import thunderheadeng.geometry.Classification;

/** Helpers for the topology model. */
public final class NmtUtil
{
	private NmtUtil()
	{
	}

	/** Accepts points inside a face or on its boundary. */
	public static Predicate<Classification> acceptPointsOnFace()
	{
		return c -> c.positive;
	}
}
