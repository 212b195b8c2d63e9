/*
 * Fits a natural cubic spline through the input points and stores 500 samples of it. The
 * constructor collects knot x and y values, then solves for the second derivative m at each knot
 * and derives per-interval coefficients a, b, c and d. Only after that does it call the inherited
 * generateOutputPoints, which evaluates calculateYValue, so the coefficient lists must be filled
 * first.
 */
package evdator.data.value;

import java.util.ArrayList;

import org.ujmp.core.DenseMatrix;
import org.ujmp.core.Matrix;

import thunderheadeng.units.UnitDouble;

public class CubicSplineFunction extends APiecewiseFunction1d
	{
	/**
	 * Coefficients for interval i, applied to the offset from knot d_xs[i]: a is the knot y, c is
	 * half of m, and d is the change rate of m.
	 */
	private final ArrayList<Double> a = new ArrayList<>();
	private final ArrayList<Double> b = new ArrayList<>();
	private final ArrayList<Double> c = new ArrayList<>();
	private final ArrayList<Double> d = new ArrayList<>();
	private final ArrayList<Double> d_xs = new ArrayList<>();
	private final ArrayList<Double> d_ys = new ArrayList<>();

	private final Entry[] d_input;
	private final Entry[] d_output;

	public CubicSplineFunction(Entry... input)
		{
		this.d_input = input;

		// Entries with a null x or y are skipped; n counts the collected values.
		for (Entry entry : input)
			{
			UnitDouble x = entry.x, y = entry.y;
			if (x != null && y != null)
				{
				d_xs.add(x.getValue(x.getUnit()));
				d_ys.add(y.getValue(y.getUnit()));
				} // if
			} // for
		int n = d_xs.size();

		for (int i = 0; i < n; i++)
			{
			a.add(d_ys.get(i));
			} // for

		// solve for the second derivatives at the knots (natural spline)
		ArrayList<Double> h = diff(d_xs);
		Matrix A = calA(h, n);
		Matrix B = calB(d_ys, h, n);
		// Rows 0 and n-1 of A hold a lone 1, and the same rows of B are 0, so m is 0 at both ends.
		// With no knots, the inversion is skipped.
		Matrix A1 = n > 0 ? A.inv() : A;
		Matrix m = n > 0 ? A1.mtimes(B) : B;

		for (int i = 0; i < n - 1; i++)
			{
			c.add(m.getAsDouble(i, 0) / 2.);
			} // for

		for (int i = 0; i < n - 1; i++)
			{
			b.add((d_ys.get(i + 1) - d_ys.get(i)) / h.get(i) - h.get(i) / 2 * m.getAsDouble(i, 0) - h.get(i) / 6 * (m.getAsDouble(i + 1, 0) - m.getAsDouble(i, 0)));
			d.add((m.getAsDouble(i + 1, 0) - m.getAsDouble(i, 0)) / (6 * h.get(i)));
			} // for
		if(getInput().length < 1) {
			// Return empty list because there's no input points
			d_output = new Entry[0];
		} else {
			d_output = generateOutputPoints(500);
		}
		} // CubicSplineFunction


	private ArrayList<Double> diff(ArrayList<Double> x)
		{
		ArrayList<Double> h = new ArrayList<>();
		for (int i = 0; i < x.size() - 1; i++)
			{
			h.add(x.get(i + 1) - x.get(i));
			} // for
		return h;
		}


	private Matrix calA(ArrayList<Double> h, int n)
		{
		Matrix A = DenseMatrix.Factory.zeros(n, n);

        if (n > 0)
			{
			A.setAsDouble(1, 0, 0);
			A.setAsDouble(1, n - 1, n - 1);
			} // if

        for (int i = 1; i < n - 1; i++)
			{
			A.setAsDouble((2 * (h.get(i - 1) + h.get(i))), i, i);
			A.setAsDouble(h.get(i - 1), i, i - 1);
			A.setAsDouble(h.get(i), i, i + 1);
			} // for
		return A;
		}


	private Matrix calB(ArrayList<Double> y, ArrayList<Double> h, int n)
		{
		Matrix B = DenseMatrix.Factory.zeros(n, 1);
		for (int i = 1; i < n - 1; i++)
			{
			// Example: y of 0, 1, 0 with h of 1, 1 gives 6*((0-1) - (1-0)) = -12. The diagonal is
			// 2*(1+1) = 4, so m1 = -3.
			double x = 6 * ((y.get(i + 1) - y.get(i)) / h.get(i) - (y.get(i) - y.get(i - 1)) / h.get(i - 1));
			B.setAsDouble(x, i, 0);
			} // for
		return B;
		}


	@Override
	public double calculateYValue(double x)
		{
		int index = 0;
		for (int i = 0; i < d_xs.size() - 1; i++)
			{
			// Later matching intervals overwrite index, so an x on an inner knot uses the
			// right-hand interval. An x outside every interval uses interval 0.
			if (d_xs.get(i) <= x && x <= d_xs.get(i + 1))
				{
				index = i;
				}
			}
		return a.get(index) + b.get(index) * (x - d_xs.get(index)) + c.get(index) * (x - d_xs.get(index)) * (x - d_xs.get(index)) + d.get(index) * (x - d_xs.get(index)) * (x - d_xs.get(index)) * (x - d_xs.get(index));
		}


	@Override
	public Entry[] getInput()
		{
		return d_input;
		}


	@Override
	public Entry[] getOutput()
			{
			return d_output;
			}


	@Override public boolean equals(Object obj)
		{
		return obj instanceof CubicSplineFunction && super.equals(obj);
		}
	} // CubicSplineFunction
