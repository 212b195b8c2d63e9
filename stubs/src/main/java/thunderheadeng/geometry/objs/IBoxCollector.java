package thunderheadeng.geometry.objs;

/** Receives the primitives a pick region holds. */
public interface IBoxCollector
{
	void add(Object source, int primIx, IPrimitive prim);
}
