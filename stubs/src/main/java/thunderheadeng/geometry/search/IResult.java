package thunderheadeng.geometry.search;

/** Receives the objects that pass a spatial search. */
@FunctionalInterface
public interface IResult<T>
{
	void mark(T obj, Containment ctmt);
}
