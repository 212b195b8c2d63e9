package thunderheadeng.geometry;

/** Where a point lies against a face or polygon. */
public final class Classification
{
	public static final Classification INSIDE = new Classification(true, false);
	public static final Classification ON_BOUNDARY = new Classification(false, true);
	public static final Classification OUTSIDE = new Classification(false, false);

	public final boolean inside;
	public final boolean onBoundary;
	public final boolean outside;
	/** Inside or on the boundary. */
	public final boolean positive;

	private Classification(boolean inside, boolean onBoundary)
	{
		this.inside = inside;
		this.onBoundary = onBoundary;
		this.outside = !inside && !onBoundary;
		this.positive = !outside;
	}

	@Override
	public String toString()
	{
		return inside ? "INSIDE" : onBoundary ? "ON_BOUNDARY" : "OUTSIDE";
	}
}
