package evdator.gui.value;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.function.Function;
import java.util.function.IntToDoubleFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellEditor;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.Graph;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LWSeries;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.theUtil;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.property.Function1dProp;
import evdator.data.value.APiecewiseFunction1d;
import evdator.data.value.IFunction1d;
import evdator.data.value.PiecewiseFunction1d;
import evdator.unitsystem.UnitSystem;
import evdator.util.MerlinUtil;

/**
 * An editor for functions defined as a series (lookup table) of (x, y) pairs.
 * 
 */
public class PiecewiseFunction1dEditor extends AValEditor<APiecewiseFunction1d>
{
	private static final long serialVersionUID = 1L;
	/**
	 * Property to be edited.
	 */
	private final Function1dProp d_prop;
	/**
	 * The table for editing
	 */
	private final guiTable d_table;
	/**
	 * Graph to display the function on.
	 */
	private final Graph d_graph;

    private final guiLabel d_totalOccs = new guiLabel();    // total number of people
    private LWSeries d_loadedSeries;
	/**
	 * Mutex lock to prevent re-entrant calls to setValue() (from within graph listeners)
	 */
	private final Semaphore d_valLock;
	private final Unit d_xUnit;
	private final Unit d_yUnit;
	
	/**
	 * If true, show the table totals in the interface.
	 */
	private final boolean d_showTotalOccs;
	
	/**
	 * Construct a new function editor.
	 * @param prop The property being modeled.
	 */
	public PiecewiseFunction1dEditor(Function1dProp prop)
	{
		super(APiecewiseFunction1d.class);
		d_prop = prop;
        // Totals are shown only for a property whose description is exactly "Flow Rate"; this flag
        // also decides whether the total label is laid out and refreshed.
        d_showTotalOccs = d_prop.desc.equals("Flow Rate");
		// One permit: whoever holds it (loadValue or the table listener) blocks the other from
		// writing, so loading rows into the table does not push partial values back through
		// updateValue.
		d_valLock = new Semaphore(1);
		
		// Create the table for editing the function
		String[] headers = new String[] { prop.x.desc, prop.y.desc };
		Class<?>[] colClasses = new Class<?>[] { UnitDouble.class, UnitDouble.class };
		guiTableEditor ed = new guiTableEditor(guiTableUtil.fixedColumnTable(headers, colClasses), 30);
		d_table = ed.getTable();
		
		// Allow NULL values in the table
		d_table.setNullValuesAllowed(true);
		
		// Commit data in tables when focus is lost
		d_table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		
		// Create buttons for predefined functions
		List<JButton> loadBtns = new ArrayList<>(prop.predef.length);
		for (Function1dProp.PredefFunction predefFunc : prop.predef) {
			JButton btn = new JButton(predefFunc.longDesc);
			
			btn.addActionListener((ActionEvent evt) -> {
				int sel = JOptionPane.showConfirmDialog(this, Intl.intl("The current values will be overwritten. Do you want to continue?"),
						Intl.intl("Reset Values?"), JOptionPane.YES_NO_OPTION);
				
				if (sel == JOptionPane.YES_OPTION)
				{
					// Cancel any editing that's currently ocurring to prevent any changes from being overwritten.
					TableCellEditor ced = d_table.getCellEditor();
					if (ced != null)
						ced.cancelCellEditing();
					
					// Convert to piecewise function and set values
					Component c = (evt.getSource() instanceof Component) ? (Component)evt.getSource()
							: Application.getApp().getActiveFrame();
					
					// The predefined function may return null, for example when its dialog is
					// cancelled; the table is then left unchanged.
					IFunction1d func = predefFunc.func.apply(c);
					if (func != null)
						setValue(func.toPiecewise(UnitSystem.getType(prop.x.unitType, false).getUnit()));
				}
			});
			
			loadBtns.add(btn);
		}
		
		// Create units
		UnitSystem us = EvdatorApp.getApp().getUnitSystem();
		d_xUnit = us.getUnit(prop.x.unitType);
		d_yUnit = us.getUnit(prop.y.unitType);
		
		// Sets the column editors
		d_table.getColumnModel().getColumn(0).setCellEditor(new guiTable.UnitDoubleEditor(d_xUnit));
		d_table.getColumnModel().getColumn(1).setCellEditor(new guiTable.UnitDoubleEditor(d_yUnit));
		
		d_table.autoSizeColumns(700);
		d_table.getColumnModel().getColumn(0).setPreferredWidth(100);
		d_table.getColumnModel().getColumn(1).setPreferredWidth(100);
		d_table.setPreferredScrollableViewportSize(new Dimension(d_table.getPreferredSize().width,
				Math.max(300, d_table.getPreferredSize().height)));
		ed.setMinimumSize(new Dimension(300, 30));
		
		// Create the plot for displaying the function
		d_graph = new Graph();
		d_graph.setTitle(prop.desc);
		d_graph.setAutoRangeX(true);
		d_graph.setAutoRangeY(true);
		d_graph.setLegendVisible(true);
		
		d_graph.setXTitle((d_xUnit.toString().isEmpty()) ? prop.x.desc
				: String.format("%s (%s)", prop.x.desc, d_xUnit.toString()));
		d_graph.setYTitle((d_yUnit.toString().isEmpty()) ? prop.y.desc
				: String.format("%s (%s)", prop.y.desc, d_yUnit.toString()));
		
		// Put the graph into a panel with a BLACK border around it
		guiPanel graphComp = new guiPanel();
		graphComp.add(d_graph, "Center");
		graphComp.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		graphComp.setPreferredSize(new Dimension(ed.getPreferredSize().width * 3/2, 1));
		
		// Whenever the table changes and is valid, update the graph
		LWSeries[] currSeries = new LWSeries[] { null };
		d_table.getModel().addTableModelListener((TableModelEvent evt) -> {
			// Edits that leave the table invalid (fewer than two complete rows, a filter failure,
			// a duplicate x) keep the last valid curve on the graph.
			if (!validateData(false, false))
				return;
			
			APiecewiseFunction1d func = saveValue(null);
			removeSeries(currSeries[0]);
			currSeries[0] = toSeries(d_graph, prop, func, Intl.intl("New Values"), Color.BLUE, 14, 0);
			addSeries(currSeries[0]);
		});
		
		// When the function changes, update the internal value
		d_table.getModel().addTableModelListener((TableModelEvent evt) -> {
			// tryAcquire fails while loadValue is filling the table, so each row it inserts does
			// not trigger updateValue; the permit is released only on the path that acquired it.
			if (d_valLock.tryAcquire()) {
				updateValue();
				d_valLock.release();
			}
		});
		
		// show the total number of occupants, if the property calls for it

        if (d_showTotalOccs)
            d_totalOccs.setText(String.format("%.1f", integrateFunction()));
		
		// Layout all the components (table, graph, button) on the page.
		GridBagHelper mainPnlBuilder = new GridBagHelper(this);
		mainPnlBuilder.addRow(ed, new double[] { 0.0, 1.0 }, new int[] { 1, 1 },
				graphComp, new double[] { 1.0, 1.0 }, new int[] { 1, 1 });
		guiPanel btnPnl = new guiPanel();
		GridBagHelper btnPnlBuilder = new GridBagHelper(btnPnl);
		for (JButton btn : loadBtns)
			btnPnlBuilder.addRow(btn, 1.0, 0);
        if (d_showTotalOccs)
            btnPnlBuilder.addRow(Intl.intl("Total Occupants: "), d_totalOccs);
		btnPnlBuilder.finalizeRows();
		mainPnlBuilder.addRow(btnPnl, 0);
	}
	
	@Override
	public boolean isLive()
	{
		return true;
	}
	
	@Override
	public String formatNonLiveValue()
	{
		return "";
	}
	
	public void add(GridBagHelper gb)
	{
		gb.addRow(this, 1.0);
	}
	
	/**
	 * Removes the specified data series
	 * @param series Series to remove.
	 */
	protected void removeSeries(LWSeries series) {
		if (series == null)
			return;
		
		// Remove the series in the UI thread
		d_graph.removeSeries(series);
		// The series is removed from the graph at once, but closing it and repainting are deferred
		// to the event thread.
		EventQueue.invokeLater(()-> series.close());
		EventQueue.invokeLater(()-> d_graph.repaint());

        if (d_showTotalOccs)
            EventQueue.invokeLater(()-> d_totalOccs.setText(String.format("%.1f", integrateFunction())));
	}

	/**
	 * Adds a data series.
	 * @param series Series to add.
	 */
	protected void addSeries(LWSeries series) {
		if (series == null)
			return;
		
		// Add the new series in the UI thread
		series.open();
		d_graph.addSeries(series);
		EventQueue.invokeLater(()-> d_graph.repaint());

        if (d_showTotalOccs)
            EventQueue.invokeLater(()-> d_totalOccs.setText(String.format("%.1f", integrateFunction())));
	}

	/**
	 * Converts a function to a series to display on the graph.
	 * @param graph Graph object.
	 * @param prop Function property.
	 * @param func Function to display.
	 * @param name Series name.
	 * @param color Plot color.
	 * @param markType Line marker type
	 * @param lineType Line type
	 * @return A LWSeries object that corresponds to the specified function and name.
	 */
	protected static LWSeries toSeries(Graph graph, Function1dProp prop, APiecewiseFunction1d func, String name, Color color, int markType, int lineType) {
		UnitSystem us = EvdatorApp.getApp().getUnitSystem();
		final Unit xUnit = us.getUnit(prop.x.unitType);
		final Unit yUnit = us.getUnit(prop.y.unitType);
		
		// Range is the ranges in both the x- and y-dimensions. This is used
		// calculate the profile bounds.
		UnitDouble xrange = func.getOutput()[func.getOutput().length - 1].x.sub(func.getOutput()[0].x);
		// Sorted on a copy so the function's own ordering by x is untouched; the first and last
		// elements give min and max y.
		APiecewiseFunction1d.Entry[] ySort = Arrays.copyOf(func.getOutput(), func.getOutput().length);	// Sort by Y (affects only a temp array)
		Arrays.sort(ySort, (e1, e2)-> e1.y.compareTo(e2.y));
		UnitDouble yrange = ySort[ySort.length - 1].y.sub(ySort[0].y);
		
		// Get the X, Y values for a given index. The first point and last
		// points are padded to the edges of the plot.
		Supplier<IntStream> ixes = ()-> IntStream.range(1, func.getOutput().length + 1);
		
		Supplier<IntToDoubleFunction> x = ()-> (int i)-> {
			if (i == 0 || i == func.getOutput().length + 1)
			{
				Rectangle2D.Double graphBounds = graph.getDrawBounds();
				return (i == 0) ? graphBounds.getMinX() : graphBounds.getMaxX();
			}
			else
				return func.getOutput()[i-1].x.get(xUnit);
		};
		
		Supplier<IntToDoubleFunction> y = ()-> (int i)-> {
			// Padding points reuse the first or last y, so the curve continues flat to the plot
			// edges.
			if (i == 0)			i++;	// First point is constant
			else if (i == func.getOutput().length + 1)	i--;	// Last point is constant
			
			return func.getOutput()[i-1].y.get(yUnit);
		};
		
		// Calculate plot bounds
		final double xscale = xrange.get(xUnit) * 0.1;
		final double yscale = yrange.get(yUnit);
		final double minx = func.getOutput()[0].x.get(xUnit) - xscale;
		final double maxx = func.getOutput()[func.getOutput().length-1].x.get(xUnit) + xscale;
		final double miny = ySort[0].y.get(yUnit) - (yscale * 0.1);
		final double maxy = ySort[ySort.length-1].y.get(yUnit) + (yscale * 0.3);
		
		return new LWSeries(ixes, x, y, name, color, markType, lineType, 1)
		{
			@Override public double getMinX()
			{
				return minx;
			}
			
			@Override public double getMaxX()
			{
				return maxx;
			}
			
			@Override public double getMinY()
			{
				return miny;
			}
			
			@Override public double getMaxY()
			{
				return maxy;
			}
		};
	}
	
	/**
	 * Calculates the integral of the function. This is done using a trapezoid
	 * Riemann sum. The end time is the simulation's maximum run time.
	 * @return The function integral value.
	 */
	private double integrateFunction() {
		// Reads the table directly rather than the saved function, so row order is taken as
		// entered and is not sorted by x.
		guiDefaultTableModel model = (guiDefaultTableModel)d_table.getModel();
		int numRows = model.getRowCount();
		
		if (numRows == 0)
			return 0.0;
		
		double integral = 0.0;
		
		// sum up all the points between the minimum and maximum x values
		for (int i = 0; i < numRows - 1; i++) {
			UnitDouble unitX0 = (UnitDouble) model.getValueAt(i,   0);
			UnitDouble unitX1 = (UnitDouble) model.getValueAt(i+1, 0);
			UnitDouble unitY0 = (UnitDouble) model.getValueAt(i,   1);
			UnitDouble unitY1 = (UnitDouble) model.getValueAt(i+1, 1);
			
			// don't permit the situation where we have Point A but no Point B
			if (unitX0 == null || unitX1 == null || unitY0 == null || unitY1 == null)
				return 0.0;
			
			double x0 = unitX0.getValue(d_xUnit);
			double x1 = unitX1.getValue(d_xUnit);
			double y0 = unitY0.getValue(d_yUnit);
			double y1 = unitY1.getValue(d_yUnit);
			
			// Each segment is a trapezoid. For (0,2) to (10,4), a=0.2, b=2, and F(10)-F(0) = 10+20
			// = 30, which equals (2+4)/2*10.
			if (y0 == y1) {		// easiest case -- exact
				integral += y0 * (x1 - x0);
			}
			else {
				// definite integral of a line
				double a = (y1 - y0)/(x1 - x0);
				double b = y0 - (a * x0);
				Function<Double,Double> F = (x)-> (a/2.0) * x*x + b*x;
				integral += F.apply(x1) - F.apply(x0);
			}
		}
		
		// add the piece between t=0 and the first time
		double minX = ((UnitDouble) model.getValueAt(0, 0)).getValue(d_xUnit);
		// Before the first x, y is held constant back to x=0; nothing is added if the first x is 0
		// or negative.
		if (minX > 0.0)
			integral += ((UnitDouble) model.getValueAt(0, 1)).getValue(d_yUnit) * minX;
		
		// add the piece between the last point and the end of time
		double maxTime = EvdatorApp.getApp().getData().simParams.runTimeMax.get(SI.SECOND);
		integral += ((UnitDouble) model.getValueAt(numRows - 1, 1)).getValue(d_yUnit) * (maxTime - ((UnitDouble) model.getValueAt(numRows - 1, 0)).getValue(d_xUnit));
		
		return integral;
	}
	
	/**
	 * Validates at least two pairs are specified, every entry passes the property filters, and no inconsistent values are specified.
	 * 
	 * @see thunderheadeng.gui.value.AValEditor#validateData(boolean, boolean)
	 */
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		// An open cell edit is committed first so that its value is included in the checks.
		if (allowModify)
			endEdit();
		
		if (!super.validateData(showWarn, allowModify))
			return false;
		
		// Check property filters
		guiDefaultTableModel model = (guiDefaultTableModel)d_table.getModel();
		int numRows = model.getRowCount();
		UnitDouble val;
		
        // Filters are compared by identity with acceptAll; when both columns accept all values,
        // the per-cell scan is skipped.
        if (d_prop.x.filter != Filters.acceptAll(UnitDouble.class) || d_prop.y.filter != Filters.acceptAll(UnitDouble.class))
		{
			Predicate<UnitDouble> filter;
			for (int row = 0; row < numRows; row++)
			for (int col = 0; col < 2; col++) {
				val = (UnitDouble)model.getValueAt(row, col);
				if (val != null)
				{
					filter = (col == 0) ? d_prop.x.filter : d_prop.y.filter;
					if (!filter.test(val))
					{
						if (allowModify) {
							d_table.setRowSelectionInterval(row, row);
							d_table.setColumnSelectionInterval(col, col);
						}
						if (showWarn) {
							String msg = String.format(Intl.intl("Error in table at row %d, col %d:%n%s"), row + 1, col + 1, filter.toString());
							d_table.flagInvalidCell(row, col, showWarn, allowModify, msg);
						}
						return false;
					}
				}
			}
		}
		
		// A key repeated with an equal y is allowed and counts once, so the two-entry rule counts
		// distinct x values.
		Map<UnitDouble,UnitDouble> vals = new HashMap<>();
		UnitDouble x, y;
		for (int row = 0; row < numRows; row++) {
			x = (UnitDouble)model.getValueAt(row, 0);
			y = (UnitDouble)model.getValueAt(row, 1);
			
			// Ignore rows that aren't fully specified
			if (x == null || y == null)
				continue;
			
			// Check X values
			if (vals.get(x) != null && !vals.get(x).equals(y))
			{
				// Disallow different Y values for the same X value
				String msg = String.format(Intl.intl("Multiple values specified for %1$s=%2$s"), d_prop.x.desc, MerlinUtil.format(x, d_prop.x.unitType));
				d_table.flagInvalidCell(row, 0, showWarn, allowModify, msg);
				return false;
			}
			else
				vals.put(x, y);
		}
		
		// Check there are at least two unique entries
		if (vals.size() < 2) {
			if (showWarn)
				JOptionPane.showMessageDialog(this, Intl.intl("There must be at least two entries."),
						Intl.intl("Not Enough Entries"), JOptionPane.ERROR_MESSAGE);
			return false;
		}

		return true;
	}
	
	@Override protected void loadValue(APiecewiseFunction1d func)
	{
		// When the permit is not free, the load is dropped instead of waiting.
		if (!d_valLock.tryAcquire())
			return;
		
		// Show the loaded values as a series on the graph
		if (d_loadedSeries == null && func != null)
		{
			d_loadedSeries = toSeries(d_graph, d_prop, func, Intl.intl("Previous Values"), Color.RED, 14, 0);
			addSeries(d_loadedSeries);
		}
		
		// Remove all values from the table
		guiDefaultTableModel model = (guiDefaultTableModel) d_table.getModel();
		// Rows are removed from the end so the indexes still to be removed do not shift.
		for (int m = model.getRowCount()-1; m >= 0; m--)
			model.removeRow(m);

		// Load the new values
		if (func != null) {
			APiecewiseFunction1d.Entry[] entries = func.getInput();
			for (int i = 0; i < entries.length; i++)
			{
				APiecewiseFunction1d.Entry entry = entries[i];
				Unit ux = EvdatorApp.getApp().getUnitSystem().getUnit(d_prop.x.unitType);
				Unit uy = EvdatorApp.getApp().getUnitSystem().getUnit(d_prop.y.unitType);
				// Sets rows beyond the current count; the table model must create rows on demand,
				// because every row was removed above.
				model.setValueAt(entry.x.convert(ux), i, 0);
				model.setValueAt(entry.y.convert(uy), i, 1);
			}
		}
		
		// Loading counts as unmodified; the permit is released only after this, so listeners fired
		// by the inserts stay blocked.
		setModified(false);
		d_valLock.release();
	}

	@Override protected APiecewiseFunction1d saveValue(Mediator md)
	{
        guiDefaultTableModel model = (guiDefaultTableModel) d_table.getModel();
		
		// Get all the points in the table
		int rows = model.getRowCount();
		// Duplicate x values keep the y from the last row holding them; validateData rejects
		// conflicting y values beforehand.
		Map<UnitDouble,UnitDouble> vals = new HashMap<>();
		UnitDouble x, y;
		
		for (int row = 0; row < rows; row++) {
			x = (UnitDouble) model.getValueAt(row, 0);
			y = (UnitDouble) model.getValueAt(row, 1);
			
			// If a row is not fully defined, ignore it.
			if (x != null && y != null)
				vals.put(x, y);
		}
		
		// Sort all points by time
		List<APiecewiseFunction1d.Entry> entries = new ArrayList<>(theUtil.map(vals.entrySet(), (e)-> new APiecewiseFunction1d.Entry(e.getKey(), e.getValue())));
		// Entries are sorted by their natural order, which toSeries relies on for its first and
		// last x.
		Collections.sort(entries);
		
		// Create the actual function
		return new PiecewiseFunction1d(theUtil.toArray(entries, APiecewiseFunction1d.Entry.class));
	}
	
	protected guiDefaultTableModel getTableModel()
	{
		return (guiDefaultTableModel)d_table.getModel();
	}
	
	protected guiTable getTable()
	{
		return d_table;
	}
	
	public Function1dProp getProp()
	{
		return d_prop;
	}
	
	public Graph getGraph()
	{
		return d_graph;
	}
	
	public LWSeries getSeries()
	{
		return d_loadedSeries;
	}
	
	public void setSeries(LWSeries series)
	{
		d_loadedSeries = series;
	}
	
	/**
	 * End editing currently open table cell
	 */
	private void endEdit() {
		if (d_table.isEditing())
			d_table.getCellEditor().stopCellEditing();
	}
	
	public void resetSeries() {
		d_loadedSeries = null;
		// The graph is cleared and the previous series reference is dropped before reloading, so
		// the loaded value is drawn again.
		d_graph.reset();
		
		// if there is a value, display it
		APiecewiseFunction1d val = getValue();
		if (val != null)
			loadValue(getValue());
		
		EventQueue.invokeLater(()-> d_graph.repaint());
	}
	
	protected APiecewiseFunction1d.Entry[] getEntries()
	{
		guiDefaultTableModel model = getTableModel();
		int rows = model.getRowCount();
		
		ArrayList<APiecewiseFunction1d.Entry> entriesList = new ArrayList<>(rows);
		UnitDouble x, y;
		for (int row = 0; row < rows; row++)
		{
			x = (UnitDouble)model.getValueAt(row, 0);
			y = (UnitDouble)model.getValueAt(row, 1);
			
			if (x != null && y != null)
				entriesList.add(new APiecewiseFunction1d.Entry(x, y));
		}
		
		// Unlike saveValue, this keeps table order and any duplicate x values.
		return entriesList.toArray(APiecewiseFunction1d.Entry[]::new);
	}
}
