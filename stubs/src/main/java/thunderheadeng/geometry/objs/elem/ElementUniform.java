package thunderheadeng.geometry.objs.elem;

import java.util.Iterator;
import java.util.Objects;

/** The same element value for every primitive. */
public class ElementUniform<T> implements IElemSource<T>
{
	private static final long serialVersionUID = 1L;

	public final T value;

	public ElementUniform(T value)
	{
		this.value = value;
	}

	@Override
	public T get(int primIx)
	{
		return value;
	}

	@Override
	public Iterator<T> getPerPrimIterator()
	{
		return new Iterator<T>()
		{
			@Override
			public boolean hasNext()
			{
				return true;
			}

			@Override
			public T next()
			{
				return value;
			}
		};
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof ElementUniform<?> e && Objects.equals(e.value, value);
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(value) ^ 0x5e1;
	}
}
