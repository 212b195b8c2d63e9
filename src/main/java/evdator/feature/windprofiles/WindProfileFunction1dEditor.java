/*
 * Extends the piecewise function table so it can hold a linear, cubic spline or trigonometric
 * function. Each loadValue variant records the fit in d_curveType, loads the points wrapped in
 * that function type and refreshes the view. saveValue then rebuilds the same type from the table
 * entries, so the last load decides which type a save produces.
 */
package evdator.feature.windprofiles;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Mediator;

import evdator.data.property.Function1dProp;
import evdator.data.value.APiecewiseFunction1d;
import evdator.data.value.CubicSplineFunction;
import evdator.data.value.PiecewiseFunction1d;
import evdator.data.value.TrigonometricFunction;
import evdator.gui.value.PiecewiseFunction1dEditor;
import evdator.unitsystem.SIUS;

public class WindProfileFunction1dEditor extends PiecewiseFunction1dEditor {
	private static final long serialVersionUID = 1L;

	/**
	 * Starts as LINEAR, so a save before any load gives the base class result.
	 */
	private WindProfile.CurveType d_curveType = WindProfile.CurveType.LINEAR;

	//------------------------------------------------------------------------------------------------------------------
	public WindProfileFunction1dEditor(Function1dProp prop)
	{
		super(prop);
	}

	private final Unit d_ux = SIUS.unit(WindProfile.PROP_FUNDAMENTAL.x.unitType);
	private final Unit d_uy = SIUS.unit(WindProfile.PROP_FUNDAMENTAL.y.unitType);

	@Override
	public APiecewiseFunction1d saveValue(Mediator mediator)
	{
		// Stays null, and is returned as null, only when d_curveType is none of the three fits.
		APiecewiseFunction1d func = null;
		if (d_curveType == WindProfile.CurveType.LINEAR) {

			func = super.saveValue(null);

		}else if (d_curveType == WindProfile.CurveType.CUBIC) {

			func = saveValueCubicSpline();

		}else if (d_curveType == WindProfile.CurveType.TRIG) {

			func = saveValueTrig();

		}
		return func;
	}

	private APiecewiseFunction1d saveValueCubicSpline() {

		APiecewiseFunction1d func = new CubicSplineFunction(getEntries());
		return func;
	}

	private APiecewiseFunction1d saveValueTrig() {

		return new TrigonometricFunction(WindProfile.PROP_FUNDAMENTAL, getEntries());
	}

	public void loadValueLinear(APiecewiseFunction1d func)
	{
		d_curveType = WindProfile.CurveType.LINEAR;
		this.loadValue(new PiecewiseFunction1d(func.getInput()));
		updateValue();
	}

	public void loadValueTrigonometric(APiecewiseFunction1d func) {

		d_curveType = WindProfile.CurveType.TRIG;
		this.loadValue(new TrigonometricFunction(WindProfile.PROP_FUNDAMENTAL, func.getInput()));
		updateValue();
	}

	public void loadValueCubicSpline(APiecewiseFunction1d func) {

		d_curveType = WindProfile.CurveType.CUBIC;
		this.loadValue(new CubicSplineFunction(func.getInput()));
		updateValue();
	}

	/**
	 * The row count comes from the table model; the profile editor compares it with the fit's
	 * minPointsReq.
	 */
	public int getRowCount() {

		return getTableModel().getRowCount();
	}

}
