/*
 * Holds a fixed list of x/y entries that serves as both the input and the output. Static factories
 * build the entries from flat alternating x,y values or from UnitDouble pairs. calculateYValue
 * returns a y only where an entry's x matches exactly, and 0 otherwise.
 */
package evdator.data.value;

import java.util.List;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.PlotData;

public class PiecewiseFunction1d extends APiecewiseFunction1d
	{
	static final long serialVersionUID = 1L;

    public final Entry[] entries;

	public PiecewiseFunction1d(Entry... entries) {
		this.entries = entries;
	}

	@Override
	public Entry[] getInput()
		{
		return entries;
		}
	
	
	@Override
	public Entry[] getOutput()
		{
		return entries;
		}
	
	
	@Override
	protected double calculateYValue(double x)
		{
		// The comparison is exact, in each entry's own x unit. The first matching entry wins.
		for (Entry e: entries)
			if (e.x.get(getUnit(e)) == x)
				return e.y.get(e.y.getUnit());
		return 0;
		}

        
    private static Unit getUnit(Entry e) {
        return e.x.getUnit();
    }

	/**
	 * Values alternate x,y. Example: 1, 10, 2, 20 gives the entries (1,10) and (2,20). An odd
	 * count fails the assertion when assertions are enabled.
	 */
	public static PiecewiseFunction1d newFunction(Unit xType, Unit yType, double... entries) {
		assert entries.length %2 == 0;
		Entry[] oentries = new Entry[entries.length/2];
		for (int m=0; m<entries.length;)
			{
			// ix is taken before m advances by two, so pair k lands in slot k.
			int ix = m/2;
			double x = entries[m++];
			double y = entries[m++];
			oentries[ix] = new Entry(new UnitDouble(x, xType), new UnitDouble(y, yType));
			}
		return new PiecewiseFunction1d(oentries);
		}
	
	public static PiecewiseFunction1d newFunction(Unit xType, Unit yType, List<Double> entries) {
		assert entries.size() % 2 == 0;
		Entry[] oentries = new Entry[entries.size() / 2];
		for (int m=0; m<entries.size();) {
			int ix = m/2;
			final double x = entries.get(m++);
			final double y = entries.get(m++);
			oentries[ix] = new Entry(new UnitDouble(x, xType), new UnitDouble(y, yType));
		}
		
		return new PiecewiseFunction1d(oentries);
	}
	
	public static PiecewiseFunction1d newFunction(UnitDouble... entries)
		{
		assert entries.length %2 == 0;
		Entry[] oentries = new Entry[entries.length/2];
		Unit xType = entries[0].getUnit(), yType = entries[1].getUnit();
		for (int m=0; m<entries.length;)
			{
			int ix = m/2;
			UnitDouble x = entries[m++];
			UnitDouble y = entries[m++];
			oentries[ix] = new Entry(x, y);
			}
		return new PiecewiseFunction1d(oentries);
		}
	
	
	/**
	 * Delegates with the data's x and y units and its flat value sequence.
	 */
	public static PiecewiseFunction1d newFunction(PlotData data) {
		return newFunction(data.ux, data.uy, data.xyValues);
	}
	}
