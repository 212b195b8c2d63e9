/*
 * Swing table editor for fan curve points that fits one least-squares cubic polynomial to the rows
 * and plots it. Each table edit runs a quiet validation, then updateCurve. updateCurve resets the
 * graph, draws the fitted curve in blue and overlays the raw points in red through addPoints.
 * loadValue and saveValue wrap the entries in the nested CubicPoly, which evaluates the fitted
 * polynomial to build 500 output samples, or passes the input through when there are fewer than
 * four entries.
 */
package evdator.feature.flowpaths;

import java.awt.Color;
import java.awt.EventQueue;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Graph;
import thunderheadeng.gui.LWSeries;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.util.PlotData;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.property.Function1dProp;
import evdator.data.value.APiecewiseFunction1d;
import evdator.data.value.PiecewiseFunction1d;
import evdator.gui.value.PiecewiseFunction1dEditor;

/**
 * Table editor for input data to the user for power-curve data.
 */
public class CubicPolyFunction1dEditor extends PiecewiseFunction1dEditor {
	private static final long serialVersionUID = 1L;

	private final int d_minEntries;

	/** Create a new editor that requires at least 4 points */
	public CubicPolyFunction1dEditor(Function1dProp prop) {
		super(prop);
		d_minEntries = 4;
		guiDefaultTableModel tableModel = getTableModel();

		// Validation here shows no dialogs and modifies nothing, so an incomplete table simply
		// leaves the plot unchanged instead of refitting.
		tableModel.addTableModelListener(e -> {
			if(!validateData(false, false))
				return;
			
			updateCurve();
			
		});
	}

	@Override
	public void loadValue(APiecewiseFunction1d value) {
		super.loadValue(new CubicPoly(value.getInput()));
	}

	@Override
	public APiecewiseFunction1d saveValue(Mediator mediator) {
		return new CubicPoly(getEntries());
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		
		if(!super.validateData(showWarn, allowModify))
			return false;

		int numRows = getTableModel().getRowCount();

		if(numRows < d_minEntries) {
			if(showWarn) {
				String msg = String.format(Intl.intl("cubic polynomial curve requires %d points."), d_minEntries);
				JOptionPane.showMessageDialog(this, msg, Intl.intl("Incomplete Entries"), JOptionPane.ERROR_MESSAGE);
			}
			return false;
		}

		// The zero-slope check runs only when warnings are shown, so the quiet validation from the
		// table listener never rejects on it.
		if(showWarn && checkForInflectionPoints()) {
			JOptionPane.showMessageDialog(this, Intl.intl("Inflection point existed."), Intl.intl("Errors in Table"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		return true;
	}
	
	private boolean checkForInflectionPoints() {
		// Null units make the fit use the units of the first entry.
		CubicFanPerformanceCurveUtil.CurveData curveData = CubicFanPerformanceCurveUtil.getCurveData(getEntries(), null, null);
		double[] coefficients = curveData.coefficients;
		
		// This is a quarter of the discriminant of the derivative m2 + 2·m3·x + 3·m4·x², so a true
		// result means the fitted slope reaches zero at some real x. For example, [10, -2, 1, 0]
		// gives 1 - 0 = 1 ≥ 0, with the slope zero at x = 1.
		return coefficients[2] * coefficients[2] - 3 * coefficients[1] * coefficients[3] >= 0;
	}
	
	public void resetSeriesWithMarks() {
		setSeries(null);
		getGraph().reset();
		APiecewiseFunction1d val = (APiecewiseFunction1d) getValue();
		if(val != null) {
			loadValue((APiecewiseFunction1d) getValue());
			addPoints();
		}
		
		// repaint once the pending events have been processed
		EventQueue.invokeLater(() -> {
			getGraph().repaint();
		});
	}

	public void addPoints() {
		/*
		 * Add Points
		 */
		APiecewiseFunction1d.Entry[] entries = getEntries();
		int num = entries.length;
		APiecewiseFunction1d.Entry[] entrySorted = Arrays.copyOf(entries, num);
		// Sorting a copy leaves the editor's own entry order untouched while the marker series
		// runs in increasing x.
		Arrays.sort(entrySorted, (e1, e2) -> e1.x.compareTo(e2.x));
		
		// The x and y values are interleaved, with x at points[2i] and y at points[2i+1].
		double[] points = new double[num * 2];
		
		Unit ux = EvdatorApp.getApp().getUnitSystem().getUnit(getProp().x.unitType);
		Unit uy = EvdatorApp.getApp().getUnitSystem().getUnit(getProp().y.unitType);
		
		for(int i = 0, j = 0; i < num; i++, j += 2) {
			points[j] = entrySorted[i].x.getValue(ux);
			points[j + 1] = entrySorted[i].y.getValue(uy);
		}
	
		PlotData pd = new PlotData(ux, uy, false, points);

		Graph graph = getGraph();
		PiecewiseFunction1d newfunc = PiecewiseFunction1d.newFunction(pd);
		LWSeries markedSeries = toSeries(graph, getProp(), newfunc, Intl.intl(""), Color.RED, 9, 5);

		addSeries(markedSeries);
		graph.setLegendVisible(false);
	}
	
	private boolean checksForDataSet(Vector<Vector> dataset) {
		
		int counter = 0;
		for(Vector v : dataset) {
			// A row counts only when every one of its cells is non-null.
			if(Arrays.stream(v.toArray()).allMatch(i -> i!=null))
				counter++;
		}
		
		// This is true when fewer than two rows are complete; for example, one complete row gives
		// a counter of 1, and updateCurve then removes the plotted curve.
		return counter < 2;
	}
	
	public void updateCurve() {
		Function1dProp prop = getProp();
		Graph graph = getGraph();
		APiecewiseFunction1d func = null;
		LWSeries loadedSeries =  getSeries();
		
		if(checksForDataSet(this.getTableModel().getDataVector())) {
			removeSeries(loadedSeries);
			return;
		}
		
		int numRows = getTableModel().getRowCount();

		// With fewer than four rows, the previously drawn series stays on the graph untouched.
		if(numRows < d_minEntries) {
			return;
		}
		
		func = saveValue(null);
		
		// reset series graphs
		graph.reset();
		loadedSeries =  toSeries(graph, prop, func, Intl.intl(""), Color.BLUE, 14, 0);
		
		addSeries(loadedSeries);
		// The new curve is recorded so that a later call can remove it when too few rows are
		// complete.
		setSeries(loadedSeries);
		
		addPoints();
	}
	
	private static class CubicPoly extends APiecewiseFunction1d {
		private static final long serialVersionUID = 1L;

		private final double[] coefficients;
		private final Entry[] d_input;
		private final Entry[] d_output;

		public CubicPoly(Entry[] entries) {
			d_input = entries;
			// Fewer than four entries cannot be fitted, so the coefficients are NaN and the output
			// is a copy of the input.
			if(entries.length < 4) {
				d_output = Arrays.copyOf(d_input, d_input.length);
				coefficients = new double[] {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
			} else {
				CubicFanPerformanceCurveUtil.CurveData curveData = CubicFanPerformanceCurveUtil.getCurveData(entries, null, null);
				coefficients = curveData.coefficients;
				d_output = generateOutputPoints(500);
			}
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
		public double calculateYValue(double x) {
			// The coefficients are in ascending order: constant, linear, square, cubic.
			return coefficients[0] + coefficients[1] * x + coefficients[2] * (x * x) + coefficients[3] * (x * x * x);
		}
	}
}
