/*
 * Serialized form of a one-dimensional piecewise function, stored as an array of x/y unit-value
 * entries. On deserialization, readResolve swaps each instance for the current
 * evdator.data.value.PiecewiseFunction1d, so readers of old streams receive the new class.
 */
package evdator.legacy.v218.data.value;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;

import thunderheadeng.units.UnitDouble;

import evdator.data.value.APiecewiseFunction1d;

public class PiecewiseFunction1d implements Serializable
{
	static final long serialVersionUID = 1L;
	
	public final Entry[] entries;
	
	public PiecewiseFunction1d(Entry... pts)
	{
		this.entries = pts;
	}

	/** A point in 2-dimensional space */
	public static class Entry implements Serializable
	{
		static final long serialVersionUID = 1L;
		public final UnitDouble x, y;

		public Entry(UnitDouble x, UnitDouble y)
		{
			this.x = x;
			this.y = y;
		}
	}
	
	private Object readResolve() throws ObjectStreamException
	{
		// Entries keep their order, and each x,y pair is carried unchanged into the new Entry
		// type.
		APiecewiseFunction1d.Entry[] newEntries = Arrays.stream(entries)
				.map(e -> new APiecewiseFunction1d.Entry(e.x, e.y))
				.toArray(APiecewiseFunction1d.Entry[]::new);
		return new evdator.data.value.PiecewiseFunction1d(newEntries);
	}
}
