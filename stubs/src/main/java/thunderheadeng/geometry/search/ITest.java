package thunderheadeng.geometry.search;

/** A spatial test of objects of type T (usually bounding boxes). */
@FunctionalInterface
public interface ITest<T>
{
	Containment test(T obj);
}
