package thunderheadeng.geometry.objs.elem;

import java.util.Arrays;
import java.util.Iterator;

/** Element values given per primitive (or per vertex), stride entries apart. */
public class ElementMesh<T> implements IElemSource<T>
{
	private static final long serialVersionUID = 1L;

	public enum Mapping
	{
		PER_PRIM, PER_VERTEX
	}

	public final Mapping mapping;
	public final T[] values;
	public final int stride;

	public ElementMesh(Mapping mapping, T[] values, int stride)
	{
		this.mapping = mapping;
		this.values = values;
		this.stride = Math.max(stride, 1);
	}

	@Override
	public T get(int primIx)
	{
		int ix = primIx * stride;
		return ix < values.length ? values[ix] : null;
	}

	@Override
	public Iterator<T> getPerPrimIterator()
	{
		return new Iterator<T>()
		{
			private int d_ix;

			@Override
			public boolean hasNext()
			{
				return d_ix * stride < values.length;
			}

			@Override
			public T next()
			{
				return get(d_ix++);
			}
		};
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof ElementMesh<?> e && e.mapping == mapping && e.stride == stride && Arrays.equals(e.values, values);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(values) ^ mapping.hashCode();
	}
}
