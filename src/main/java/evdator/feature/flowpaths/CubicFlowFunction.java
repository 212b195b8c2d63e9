package evdator.feature.flowpaths;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.function.Function;

import javax.swing.JOptionPane;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Mediator;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

import evdator.Intl;
import evdator.data.property.Function1dProp;
import evdator.data.value.APiecewiseFunction1d;
import evdator.gui.value.PiecewiseFunction1dEditor;
import evdator.unitsystem.SIUS;
import evdator.util.MerlinUtil;

/**
 * A cubic spline function.
 * 
 * <p>Unlike more standard splines, this function has the property that it does not include specification of second derivatives.
 * As a result of this, we lose some flexibility in curve design.</p>
 * <p>And, unlike the more standard piecewise functions, we do not directly interpolate
 * the input points; instead, sample points are used to generate a more dense set of output points.</p>
 */
class CubicFlowFunction extends APiecewiseFunction1d {
	private final Entry[] d_input;
	private final Entry[] d_output;
	
	/*
		* The following math is laid out on the notion that the new restricted spline
		* must interpolate between the points in the input set.
	*/
	private final double[] inputXValues;
	private final double[] inputYValues;
	private final double[] a; // y intercept
	private final double[] b; // linear
	private final double[] c; // quadratic
	private final double[] d; // cubic
	
	/**
	 * Create a new cubic spline function, where the entries become knots.
	 * 
	 * The n input-list entries produces n-1 cubic functions.
	 * 
	 * @param input The input data points.
	 */
	public CubicFlowFunction(Entry... input) {
		d_input = input;
		int numPoints = d_input.length;
		inputXValues = new double[numPoints];
		inputYValues = new double[numPoints];
		// At least two points are needed, because the b, c and d arrays hold numPoints - 1
		// segments.
		assert numPoints > 1;
		a = new double[numPoints];
		b = new double[numPoints - 1];
		c = new double[numPoints - 1];
		d = new double[numPoints - 1];

		// Below four points the tridiagonal system in calculateSplineCoefficients has too few
		// rows, so the output is just a copy of the input.
		if(numPoints < 4) {
			// can't do cubic calculations without >= 4 points; we have to return input instead
			// may happen when user creates new empty series or trying to create data points from editor
			// pass the input through directly
			d_output = Arrays.copyOf(d_input, numPoints);
			return;
		}

		LinkedHashSet<Entry> vals = new LinkedHashSet<Entry>();

		// Sorting mutates the caller's array in place, and it must happen before the x differences
		// are computed so that every dx is non-negative.
		Arrays.sort(d_input, Entry::compareTo);
		for(int i = 0; i < d_input.length; i++) {
			final Entry t_entry = d_input[i];

			// A duplicate entry leaves its slot at 0 in inputXValues and inputYValues. The
			// decremented count is never used afterwards, and the coefficient pass still iterates
			// over all of getInput().
			if(vals.add(t_entry)) {
				UnitDouble x = t_entry.x;
				UnitDouble y = t_entry.y;
				
				if(x != null && y != null) {
					// Each value is read in its own unit, so the knots only line up if every entry
					// shares one unit.
					inputXValues[i] = x.getValue(x.getUnit());
					inputYValues[i] = y.getValue(y.getUnit());
				}
			}
			else {
				// duplicate value
				numPoints--;
			}
		}
		
		calculateSplineCoefficients();
		
		d_output = generateOutputPoints(500);
	}

	/**
	 * Knot slopes come from a tridiagonal system. The first and last rows are pinned to the end
	 * secant slopes, with main = 1 and rhs = secant. Interior rows blend neighbouring secants
	 * weighted by the opposite interval width.
	 */
	private void calculateSplineCoefficients() {
		int n = getInput().length;
		// Step 1: Calculate h_i (differences in x)
		double[] dx = new double[n - 1];
		double[] rhs = new double[n - 2];
		double[] upper = new double[n - 2];
		double[] main = new double[n - 2];
		double[] lower = new double[n - 2];
		
		for(int j = 0; j < n - 1; j++) {
			dx[j] = inputXValues[j + 1] - inputXValues[j];
		} 
		
		double firstDerivativeStart = (inputYValues[1] - inputYValues[0]) / dx[0];
		double firstDerivativeEnd = (inputYValues[n - 1] - inputYValues[n - 2]) / dx[n - 2];
		
		main[0] = 1;
		rhs[0] = (inputYValues[1] - inputYValues[0]) / dx[0];
		double slopeBackward = (inputYValues[2] - inputYValues[1]) / dx[1];
		// Step 2: Set up the tridiagonal system
		for(int j = 2; j < n - 2; j++) {
			double slopeForward = (inputYValues[j + 1] - inputYValues[j]) / dx[j];
			lower[j - 1] = dx[j];
			main[j - 1] = 2 * ((dx[j - 1]) + (dx[j]));
			upper[j - 1] = dx[j - 1];
			rhs[j - 1] = 3 * ((slopeForward * dx[j - 1]) + (slopeBackward * dx[j]));
			slopeBackward = slopeForward;
		}
		
		main[n - 2 - 1] = 1;
		rhs[n - 2 - 1] = (inputYValues[n - 1] - inputYValues[n - 2]) / dx[n-2];
		
		// Step 3: Solve the system; the solution replaces rhs
		solveTridiagonal(n - 2, lower, main, upper, rhs);
		
		b[0] = rhs[0];
		// Step 4: Calculate spline coefficients
		for(int j = 0; j < n; j++) {
			// Segments 0 and n-2 keep c = d = 0 and are therefore linear. Only their b is set, at
			// 220 and 231.
			if(j > 0 && j < n - 2) {
				double dd2 = (inputYValues[j + 1] - inputYValues[j]) / dx[j];
				b[j] = rhs[j - 1];
				// These are Hermite coefficients. Given end slopes s0 = rhs[j-1] and s1 = rhs[j],
				// they make the cubic match y at both knots.
				c[j] = (3 * dd2 - (2 * rhs[j - 1]) - rhs[j]) / dx[j];
				d[j] = (rhs[j - 1] - 2 * dd2 + rhs[j]) / (dx[j] * dx[j]);
			}
			a[j] = inputYValues[j];
		}
		b[n-2] = rhs[n-3];
	}
	
	/**
	 * Thomas algorithm without pivoting. It overwrites main and rhs in place, and a zero pivot in
	 * main yields Infinity or NaN.
	 */
	private void solveTridiagonal(int neq, double[] lower, double[] main, double[] upper, double[] rhs) {
	    for (int j = 1; j < neq; j++) {
	        double factor = lower[j] / main[j-1];
	        main[j] -= factor * upper[j-1];
	        rhs[j] -= factor * rhs[j-1];
	    }
	    rhs[neq - 1] /= main[neq - 1];
	    for (int j = neq - 2; j >= 0; j--) {
	        rhs[j] = (rhs[j] - upper[j] * rhs[j + 1]) / main[j];
	    }
	}

	@Override
	public double calculateYValue(double x) {
		
		int index = 0;
		
		// An x outside the knot range falls back to segment 0 and is extrapolated from it.
		for(int i = 0; i < inputXValues.length - 1; i++) {
			if(inputXValues[i] <= x && x <= inputXValues[i + 1]) {
				index = i;
				break;
			}
		}

		double h = x - inputXValues[index];
		// The cubic is evaluated in Horner form, relative to the segment's left knot.
		double ret = a[index] + (h * (b[index] + (h * (c[index] + (h * d[index])))));
		
		return ret; 
    } 
	
	
	public double slope(int i) {
		assert(i > 0 && i < getOutput().length);
		assert(inputXValues.length > 1);
		Entry entry2 = getOutput()[i];
		Entry entry1 = getOutput()[i - 1];
		// This is the secant slope between two consecutive output samples, not the analytic
		// derivative.
		double slope = entry2.y.sub(entry1.y).divide(entry2.x.sub(entry1.x)).getRawValue();
		return slope;	
	}

	@Override
	public Entry[] getInput() {
		return d_input;
	}
	
	@Override
	public Entry[] getOutput() {
		return d_output;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof CubicFlowFunction && super.equals(obj);
	}
	
	/**
	 * An editor to allow inputting the points of a cubic spline function.
	 */
	public static class CubicSplineEditor extends PiecewiseFunction1dEditor {
		private static final long serialVersionUID = 1L;
		private final Function1dProp d_prop;
		private final int d_minEntries;
		private final int validationOptions;
		/**
		 * Bit flag for the validation argument. It can be combined with further flags using OR.
		 */
		public static final int POSITIVE_SLOPE = 1 << 0;

		public CubicSplineEditor(Function1dProp prop, int minEntries) {
			this(prop, minEntries, 0);
		}
		
		public CubicSplineEditor(Function1dProp prop, int minEntries, int validation) {
			super(prop);
			d_prop = prop;
			d_minEntries = minEntries;
			this.validationOptions = validation;
		}

		@Override
		protected APiecewiseFunction1d saveValue(Mediator mediator) {
			return new CubicFlowFunction(getEntries());
		}
		
		@Override
		protected void loadValue(APiecewiseFunction1d value) {
			super.loadValue(new CubicFlowFunction(value.getInput()));
		}

		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			boolean valid = true;
			int numRows = getTableModel().getRowCount();
			if(numRows < d_minEntries) {
				if(showWarn)
					JOptionPane.showMessageDialog(this, String.format(Intl.intl("There must be at least %d entries."), d_minEntries), Intl.intl("Not Enough Entries"), JOptionPane.ERROR_MESSAGE);
				valid = false;
			}
			
			if((validationOptions & POSITIVE_SLOPE) != 0) {
				// When allowModify is false, a slope failure does not invalidate the data.
				valid = valid && (validateSlope((APiecewiseFunction1d)getValue(), SIUS.unit(d_prop.x.unitType), 
					SIUS.unit(d_prop.y.unitType), showWarn) || !allowModify);
			}
			
			// check for duplicates
			HashSet<UnitDouble> vals = new LinkedHashSet<UnitDouble>();
			for(int row = 0; row < numRows; row++) {
				UnitDouble x = (UnitDouble) getTableModel().getValueAt(row, 0);
				if(x != null && !vals.add(x)) {
					String msg = String.format(Intl.intl("Multiple values specified for %1$s=%2$s"), d_prop.x.desc, MerlinUtil.format(x, d_prop.x.unitType));
					getTable().flagInvalidCell(row, 0, showWarn, allowModify, msg);
					valid = false;
				}
			}
			
			if(valid)
				return super.validateData(showWarn, allowModify);
			else
				return false;
		}
		
		private boolean validateSlope(APiecewiseFunction1d func, Unit ux, Unit uy, boolean showWarn) {
			
			// Maps an output sample to the index of the first input knot whose x lies beyond it,
			// compared with tolerance 1e-6. Returns -1 when no knot does.
			Function<Integer, Integer> getSegment = (outputIndex) -> {
				Entry point = func.getOutput()[outputIndex];
				for(int j = 0; j < func.getInput().length; j++) {
					Entry entry = func.getInput()[j];
					if(theUtil.lt(point.x.get(ux), entry.x.get(ux), 1e-6))
						return j;
				}
				return -1;
			};
			
			ArrayList<Double> slopes = getSlope(func);
			LinkedHashSet<Integer> less0Segments = new LinkedHashSet<>();
			LinkedHashSet<Integer> eq0Segments = new LinkedHashSet<>();
			for(int i = 0; i < slopes.size(); i++) {
				if(theUtil.lt0(slopes.get(i), 1e-6))
					less0Segments.add(getSegment.apply(i));
				// Near-zero slopes only produce a warning. The return value depends solely on
				// negative slopes.
				if(theUtil.eq0(slopes.get(i), 1e-3))
					eq0Segments.add(getSegment.apply(i));
			}
			
			if(!less0Segments.isEmpty() || !eq0Segments.isEmpty()) {
				if(showWarn) {
					StringBuilder sb = new StringBuilder();
					for(int seg : less0Segments)
						sb.append(String.format(Intl.intl("Found f' < 0 in segment [%d, %d]\n"), seg, seg + 1));
					for(int seg : eq0Segments)
						sb.append(String.format(Intl.intl("Found f' near 0 in segment [%d, %d]\n"), seg, seg + 1));
					sb.append(Intl.intl("\nNegative or zero slope will be prohibitive\nwhen attempting to run the simulation."));
					int status = !less0Segments.isEmpty() ? JOptionPane.ERROR_MESSAGE : JOptionPane.WARNING_MESSAGE;
					String title = !less0Segments.isEmpty() ? Intl.intl("Slope Error") : Intl.intl("Slope Warning");
					JOptionPane.showMessageDialog(this, sb.toString(), title, status);
				}
			}
			
			return less0Segments.isEmpty();
		}
		
		/**
		 * Returns an empty list for any other function type, so the slope check then passes.
		 */
		private static ArrayList<Double> getSlope(APiecewiseFunction1d func) {
			ArrayList<Double> slopes = new ArrayList<Double>();
			if(func instanceof CubicFlowFunction) {
				CubicFlowFunction cf = (CubicFlowFunction) func;
				for(int i = 1; i < func.getOutput().length; i++) {
					slopes.add(cf.slope(i));
				}
			}
			return slopes;
		}
		
		@Override
		protected void updateValue() {
			assert isLive();
			
			 // make sure data is at least consistent before saving
			if(super.validateData(false, false))
				setValue(saveValue(null));
		}
	}
}
