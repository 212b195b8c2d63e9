package thunderheadeng.geometry.search;

/** Result of a spatial test: outside, partly inside, or wholly inside. */
public enum Containment
{
	OUTSIDE(false), INTERSECTS(true), INSIDE(true);

	/** True when the tested object is at least partly inside. */
	public final boolean positive;

	Containment(boolean positive)
	{
		this.positive = positive;
	}
}
