package evdator.feature.flowpaths;

import org.apache.commons.math3.analysis.solvers.LaguerreSolver;
import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.fitting.PolynomialCurveFitter;
import org.apache.commons.math3.fitting.WeightedObservedPoints;
import org.jscience.physics.units.Unit;

import evdator.data.value.APiecewiseFunction1d;
import evdator.data.value.IFunction1d;

/**
 * A convenience class for getting information about a characteristic curve.
 *
 * The variables {@code m1, m2, m3, m4} refer to the coefficients of the cubic fit,
 * such that
 * <ul>
 * <li>{@code m1} refers to the constant.
 * <li>{@code m2} refers to the coefficient on the linear term.
 * <li>{@code m3} refers to the coefficient on the square term.
 * <li>{@code m4} refers to the coefficient on the cubic term.
 * </ul>
 */
class CubicFanPerformanceCurveUtil {
	/**
	 * Sentinel for unusable input: all four coefficients and the free-delivery flow are NaN, so
	 * any value derived from it is also NaN.
	 */
	public static final CurveData INVALID = new CurveData(new double[] {Double.NaN, Double.NaN, Double.NaN, Double.NaN}, Double.NaN);

	public static CurveData getCurveData(IFunction1d func, Unit ux, Unit uy) {
		return getCurveData(unwrap(func), ux, uy);
	}

	/**
	 * Get information about the curve given the fan characteristic curve data.
	 *
	 * @param entries must have at least 4 entries, or else the curve is hopelessly underdetermined.
	 * @param ux the x unit used, or {@code null} to use the unit of the first entry.
	 * @param uy the y unit used, or {@code null} to use the unit of the first entry.
	 */
	public static CurveData getCurveData(APiecewiseFunction1d.Entry[] entries, Unit ux, Unit uy) {
		// Four points are the minimum for a degree-3 fit with four unknown coefficients. With
		// assertions enabled this fails fast; without them, callers get INVALID.
		if(entries == null || entries.length < 4) {
			assert false;
			return INVALID;
		}
		if(ux == null)
			ux = entries[0].x.getUnit();
		if(uy == null)
			uy = entries[0].y.getUnit();

		// get the curve-fit coefficients
		WeightedObservedPoints obs = new WeightedObservedPoints();
		for(APiecewiseFunction1d.Entry entry : entries)
			obs.add(entry.x.get(ux), entry.y.get(uy));
		// The fitter returns the coefficients lowest order first, which is why index 0 is m1 and
		// index 3 is m4.
		PolynomialCurveFitter fitter = PolynomialCurveFitter.create(3);
		double[] coefficients = fitter.fit(obs.toList());

		// take the free-delivery point as the smallest positive real root of the fitted polynomial
		LaguerreSolver solver = new LaguerreSolver();
		// All three complex roots are found; the initial guess is 0. A root counts as real when its
		// imaginary part is within the solver's absolute accuracy; NaN if no such positive root exists.
		Complex[] root = solver.solveAllComplex(coefficients, 0);
		double freeDeliveryFlow = smallestPositiveRealRoot(root, solver.getAbsoluteAccuracy());

		return new CurveData(coefficients, freeDeliveryFlow);
	}

	private static double smallestPositiveRealRoot(Complex[] roots, double tolerance) {
		double best = Double.NaN;
		for(Complex r : roots)
			if(Math.abs(r.getImaginary()) <= tolerance && r.getReal() > 0 && !(r.getReal() >= best))
				best = r.getReal();
		return best;
	}

	public static APiecewiseFunction1d.Entry[] unwrap(IFunction1d func) {
		// Entries are read as the raw input points of the piecewise form, not the sampled output.
		return func.toPiecewise(Unit.ONE).getInput();
	}

	/**
	 * Useful data about a fan's characteristic curve.
	 */
	public static class CurveData {
		/** The coefficients of the s-curve as a 4-element array, such that element 0 corresponds to {@code m1}, etc... <b>don't mutate this array!!!</b> */
		public final double[] coefficients;

		/**
		 * The "free-delivery point" of the curve.
		 */
		public final double freeDeliveryFlow;

		/**
		 * The array is stored as given, not copied, so a caller mutating it afterwards changes
		 * this CurveData.
		 */
		public CurveData(double[] coefficients, double freeDeliveryFlow) {
			this.coefficients = coefficients;
			this.freeDeliveryFlow = freeDeliveryFlow;
		}
	}
}
