package thunderheadeng.geometry.objs.elem;

import java.io.Serializable;
import java.util.Iterator;

/** Element values of a geometry's primitives (one per primitive). */
public interface IElemSource<T> extends Serializable
{
	/** The value of primitive primIx. */
	T get(int primIx);

	/** The values in primitive order. */
	Iterator<T> getPerPrimIterator();
}
