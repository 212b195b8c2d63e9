package thunderheadeng.geometry.objs.elem;

import java.util.Optional;

/** The element values of one primitive. */
public interface IPrimElements
{
	/** The primitive's value of prop (its default when not set); empty when that is null. */
	<T> Optional<T> getElement(Elements.ElemProp<T> prop);
}
