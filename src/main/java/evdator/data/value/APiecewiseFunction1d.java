package evdator.data.value;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * Base for 1D functions given as x/y entries; input holds the defining points and output the
 * points to plot or use.
 */
public abstract class APiecewiseFunction1d implements IFunction1d, Serializable
	{
	static final long serialVersionUID = 1L;

    public abstract Entry[] getInput();

    public abstract Entry[] getOutput();

    @Override
	public APiecewiseFunction1d toPiecewise(Unit sampleX)
		{
		return this;
		}

	@Override
	public int hashCode()
		{
		// Hashes input and output arrays in order, matching the element-wise comparison in equals.
		return 0x923498f ^ Arrays.hashCode(getInput()) ^  Arrays.hashCode(getOutput());
		}

	@Override
	public boolean equals(Object obj)
		{
		// Any subclass with equal input and output arrays compares equal here, so subclasses also
		// check their own type.
		return obj == this ||
				   obj instanceof APiecewiseFunction1d && theUtil.equal(((APiecewiseFunction1d)obj).getInput(), getInput())
				&& theUtil.equal(((APiecewiseFunction1d)obj).getOutput(), getOutput());
		}

	public static class Entry implements Serializable, Comparable<Entry>
		{
		static final long serialVersionUID = 1L;

		public final UnitDouble x, y;

		public Entry(UnitDouble x, UnitDouble y)
			{
			this.x = x;
			this.y = y;
			}

		@Override
		public boolean equals(Object obj)
			{
			return obj == this || obj instanceof Entry && ((Entry)obj).x.equals(x) && ((Entry)obj).y.equals(y);
			}

		@Override
		public int hashCode()
			{
			return 0x73f213a8 ^ Objects.hash(x, y);
			}

		/**
		 * Orders by x alone, so two entries with the same x but different y compare as equal.
		 */
		@Override
		public int compareTo(Entry o)
			{
			return x.compareTo(o.x);
			}
		}

	/**
	 * Samples n points evenly from the smallest to the largest input x; the first and last are set
	 * exactly to xMin and xMax, so rounding in the loop never shifts the ends. Example: x from 0
	 * to 10 with n=5 gives increment 2.5.
	 */
	protected Entry[] generateOutputPoints(int n) {

		// Min and max are taken by x only, through Entry.compareTo.
		Optional<Entry> minEntry = Stream.of(getInput()).min(Entry::compareTo);
		Optional<Entry> maxEntry = Stream.of(getInput()).max(Entry::compareTo);

		if(getInput().length < 1)
			{
			// Return empty list because there's no input points
			return new Entry[0];
			}

		// determine the unit used for input and output arrays
		Unit ux = getInput()[0].x.getUnit(), uy = getInput()[0].y.getUnit();

		// split x range into equal parts
		double xMin = minEntry.map((entry)-> entry.x.get(ux)).orElse(0d),
			   xMax = maxEntry.map((entry)-> entry.x.get(ux)).orElse(0d),
			   increment = (xMax - xMin) / (n - 1);

		// n must be at least 2; with n=1 both ends write index 0, and with n=0 the array write
		// fails.
		Entry[] output = new Entry[n];

		output[0] = new Entry(new UnitDouble(xMin, ux),
							  new UnitDouble(calculateYValue(xMin), uy));

		double currentX = xMin + increment;
		for (int i = 1; i < n - 1; i++)
			{
			output[i] = new Entry(new UnitDouble(currentX, ux),
								  new UnitDouble(calculateYValue(currentX), uy));
			currentX += increment;
			}

		output[n - 1] = new Entry(new UnitDouble(xMax, ux),
								  new UnitDouble(calculateYValue(xMax), uy));

		return output;
		}

	/**
	 * Value of the function at x, given in the unit of the first input entry's x.
	 */
	protected abstract double calculateYValue(double x);
}
