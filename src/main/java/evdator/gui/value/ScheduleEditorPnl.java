/*
 * Builds a panel that edits a Schedule through an initial-value field, a shape combo box and a
 * two-column table of time/value rows, with a graph previewing the result. Any change to the
 * field, the combo or the table model is validated first and then redrawn by updateSeries.
 * updateSeries builds its Schedule with save(), so the preview shows the same conversion that save
 * returns. Callers load a schedule, let the user edit, call save, and finally call close to
 * release the plotted series.
 */
package evdator.gui.value;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.io.Closeable;
import java.util.Arrays;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.IntToDoubleFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Graph;
import thunderheadeng.gui.LWSeries;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.format.UnitDoubleFormat;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;

import evdator.Intl;
import evdator.data.value.Schedule;

/**
 * Class for editing {@link Schedule} objects using a table and a plot.
 * @see Schedule
 */
public class ScheduleEditorPnl extends guiPanel implements Closeable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Supplied by the caller; its filter also validates the table's value column, and its format's
	 * unit sets d_valUnit.
	 */
	private final guiFormattedFld<UnitDouble> d_initValFld;
	/**
	 * Unit for the value column and the graph's Y axis; loaded values are converted to it.
	 */
	private final Unit d_valUnit;
	private final guiComboBox<Schedule.ScheduleType> d_shapeCB;
	private final guiTable d_table;
	private final Graph d_graph;
	/**
	 * Series currently on the graph; updateSeries replaces it each time, and it stays null until a
	 * schedule with an initial value is plotted.
	 */
	private LWSeries d_series;
	
	/**
	 * Creates the schedule editor panel with initial value and field formats determined by the
	 * given field.
	 */
	protected ScheduleEditorPnl(String propName, IUnitSrc timeUnit, ValueField<UnitDouble> valFld) {
		// Create table editor            
		final String[] headers = new String[] {Intl.intl("Time"), propName};
		// Fixed two-column table of UnitDouble cells: column 0 holds times, column 1 holds
		// property values.
		final guiTableEditor ed = new guiTableEditor(guiTableUtil.fixedColumnTable(headers,
				new Class<?>[] {UnitDouble.class, UnitDouble.class}), 30);
		d_table = ed.getTable();
		d_table.setNullValuesAllowed(false);
		// Time cells are accepted only when they are at most 24 hours.
		d_table.getColumnModel().getColumn(0).setCellEditor(new guiTable.UnitDoubleEditor(
				timeUnit.getUnit(), (time) -> time.get(NonSI.HOUR) <= 24, false));
		
		// Set up initial value component.
		d_initValFld = valFld;
		// An edit that fails validation leaves the previous plot in place.
		d_initValFld.addValueChangeListener((e) -> {
			if (!validateData(false, false)) { return; }
			updateSeries();
		});
		// The cast assumes the supplied field formats with a UnitDoubleFormat; any other format
		// throws ClassCastException here.
		d_valUnit = ((UnitDoubleFormat)d_initValFld.getFormat()).getUnitType().getUnit();
		d_table.getColumnModel().getColumn(1).setCellEditor(
				new guiTable.UnitDoubleEditor(d_valUnit));
		
		// Set up shape combobox.
		d_shapeCB = guiUtil.newCombo((shape) -> {
			return new Pair<>(shape.name, null);
		}, Arrays.stream(Schedule.ScheduleType.values()).filter(
				(shape) -> {return shape.hasEntries;}).collect(Collectors.toList()));
		d_shapeCB.addActionListener((e) -> {
			if (!validateData(false, false)) { return; }
			updateSeries();
		});
		
		// Set up table editng triggers...
		d_table.autoSizeColumns(500);
		d_table.getColumnModel().getColumn(0).setPreferredWidth(100);
		d_table.getColumnModel().getColumn(1).setPreferredWidth(100);
		d_table.setPreferredScrollableViewportSize(new Dimension(
				d_table.getPreferredSize().width, Math.min(500, d_table.getPreferredSize().height)));
		d_table.getModel().addTableModelListener((e) -> {
			if (!validateData(false, false)) { return; }
			updateSeries();
		});
		
		// Set up graph...
		d_graph = new Graph();
		d_graph.setTitle(String.format(Intl.intl("%s over Time"), propName));
		d_graph.setAutoRangeX(true);
		d_graph.setAutoRangeY(true);
		d_graph.setLegendVisible(false);
		d_graph.setXTitle(String.format(Intl.intl("Time (%s)"), SI.SECOND.toString()));
		if (d_valUnit.equals(Unit.ONE)) {
			d_graph.setYTitle(propName);
		} else {
			d_graph.setYTitle(String.format(Intl.intl("%1$s (%2$s)"), propName, d_valUnit.toString()));
		}
		
		// Place elements in panel.
		guiPanel graphComp = new guiPanel();
		graphComp.add(d_graph, "Center");
		graphComp.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		// Width is 1.5 times the table editor's; the 1-pixel height leaves the vertical size to
		// the "grow, push" constraint.
		graphComp.setPreferredSize(new Dimension(ed.getPreferredSize().width * 3 / 2, 1));
		
		guiPanel paramsPanel = new guiPanel(new MigLayout("insets 0"));
		paramsPanel.add(new guiLabel(Intl.intl("Initial Value:")));
		paramsPanel.add(d_initValFld, "wrap");
		paramsPanel.add(new guiLabel(Intl.intl("Shape:")));
		paramsPanel.add(d_shapeCB, "wrap");
		
		setLayout(new MigLayout("insets 0, fill"));
		add(paramsPanel, "wrap");
		add(new TitleSeparator(Intl.intl("Timed Values")), "spanx, growx, wrap");
		add(ed, "grow");
		add(graphComp, "grow, push");
	}
	
	/**
	 * Reads the value column (1); the cast assumes the table model is a guiDefaultTableModel.
	 */
	private UnitDouble getValue(int row) {
		guiDefaultTableModel model = (guiDefaultTableModel)d_table.getModel();
		Object val = model.getValueAt(row, 1);
		return (UnitDouble)val;
	}
	private void setValue(int row, UnitDouble value) {
		guiDefaultTableModel model = (guiDefaultTableModel)d_table.getModel();
		model.setValueAt(value, row, 1);
	}
	
	/**
	 * After the superclass checks pass, runs the initial-value field's filter over each row whose
	 * time and value are both present, so table values obey the same rule as the initial value.
	 * Rows with an empty cell are skipped. With showWarn set, the first failing row is reported
	 * with 1-based indices: row index 2 shows as "row 3, col 2". Without a filter, only the
	 * superclass result counts.
	 */
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if (!super.validateData(showWarn, allowModify)) { return false; }
		
		Predicate<UnitDouble> filter = d_initValFld.getFilter();
		if (filter != null) {
			int col = 1;
			for (int m = 0, numRows = d_table.getModel().getRowCount(); m < numRows; m ++) {
				if (d_table.getModel().getValueAt(m, 0) == null || getValue(m) == null) { continue; }
				if (!filter.test(getValue(m))) {
					if (showWarn) {
						String msg = String.format(Intl.intl("Error in table at row %d, col %d:%n%s"),
								m + 1, col + 1, filter);
						JOptionPane.showMessageDialog(this, msg, Intl.intl("Invalid Value"),
								JOptionPane.WARNING_MESSAGE);
					}
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Entry i goes to table row i, with its value converted to d_valUnit. A null schedule only
	 * clears the initial value; the shape and the table rows are left as they were. The plot is
	 * redrawn and the modified flag is cleared last, so loading does not count as a user edit.
	 */
	public void load(Schedule schedule) {
		if (schedule == null) {
			d_initValFld.setValue(null);
		} else {
			UnitDouble initValue = schedule.getInitialValue();
			Schedule.Entry[] entries = schedule.getEntries();
			
			d_initValFld.setValue(initValue);
			d_shapeCB.setSelectedItem(schedule.type);
			
			guiDefaultTableModel model = (guiDefaultTableModel)d_table.getModel();
			for (int i = 0; i < entries.length; i++) {
				Schedule.Entry entry = entries[i];
				model.setValueAt(entry.t, i, 0);
				setValue(i, entry.val.convert(d_valUnit));
			}
		}
		updateSeries();
		setModified(false);
	}
	
	/**
	 * Returns null when the initial value is empty. Rows missing either cell are dropped, and the
	 * rest go into a TreeSet, so they follow Schedule.Entry's natural ordering and entries that
	 * compare equal are kept once.
	 */
	public Schedule save() {
		UnitDouble initVal = (UnitDouble)d_initValFld.getValue();
		if (initVal == null) { return null; }
		
		guiDefaultTableModel model = ((guiDefaultTableModel)d_table.getModel());
		final int rows = model.getRowCount();
		SortedSet<Schedule.Entry> entries = new TreeSet<>();
		
		for (int i = 0; i < rows; i++) {
			UnitDouble t = (UnitDouble)model.getValueAt(i, 0);
			if (t == null) { continue; }
			UnitDouble val = getValue(i);
			if (val == null) { continue; }
			entries.add(new Schedule.Entry(t, val));
		}
		
		// When the first entry in that ordering is at zero seconds, it is moved into the initial
		// value: with initial 2 and a first entry (0 s, 5), the saved initial value is 5 and that
		// entry is removed.
		if (!entries.isEmpty() && entries.first().t.equals(new UnitDouble(0.0, SI.SECOND))) {
			// An entry at time zero replaces the initial value.
			initVal = entries.first().val;
			entries.removeFirst();
		}
		
		// Any shape other than TRAPEZOIDAL, including no selection, is saved as rectangular.
		return switch ((Schedule.ScheduleType)d_shapeCB.getSelectedItem()) {
			case TRAPEZOIDAL -> Schedule.newTrapezoidal(initVal, entries.toArray(new Schedule.Entry[0]));
			case RECTANGULAR -> Schedule.newRectangular(initVal, entries.toArray(new Schedule.Entry[0]));
			case null, default -> Schedule.newRectangular(initVal, entries.toArray(new Schedule.Entry[0]));
		};
	}

	/**
	 * Removes and closes the old series before adding a new one, so the graph holds at most one
	 * series. The x values are in seconds and the y values in d_valUnit. The lambdas capture the
	 * schedule returned by save, so the series reads from that snapshot.
	 */
	private void updateSeries() {
		if (d_series != null) {
			d_graph.removeSeries(d_series);
			if (d_series.isOpen()) {
				d_series.close();
			}
		}
		
		Schedule schedule = save();
		if (schedule == null) {
			return; // No initial value. (Nothing to plot)
		}
		
		// Defaults, replaced by whichever branch below matches.
		Supplier<IntStream> ixes     = ()           ->   IntStream.range(0, 2);
		Supplier<IntToDoubleFunction> x = () -> ((i) -> i);
		Supplier<IntToDoubleFunction> y = () -> ((i) -> 1);
		
		// With no entries, the plot is a flat line from 0 to 60 s at the initial value.
		if (schedule.entries.length == 0) {
			// Just an initial value with no time-dependency
			ixes = () -> IntStream.range(0, 2);
			// (t)
			x = () -> (i) -> i == 0 ? 0.0 : 60.0;
			// (value)
			y = () -> (i) -> schedule.getInitialValue().getValue(d_valUnit);
			
		} else if (schedule.type == Schedule.ScheduleType.TRAPEZOIDAL) {
			// Line plot
			// (count)
			ixes = () -> IntStream.range(0, schedule.entries.length + 1);
			// (t)
			x = () -> (i) -> {
				// n entries give n+1 points: (0, initial value), then each entry's (time, value),
				// joined by straight lines.
				return i == 0 ? 0.0 : schedule.entries[i-1].t.getValue(SI.SECOND);
			};
			// (value)
			y = () -> (i) -> {
				return i == 0 ? schedule.getInitialValue().getValue(d_valUnit) :
								schedule.entries[i-1].val.getValue(d_valUnit);
			};
			
		} else if (schedule.type == Schedule.ScheduleType.RECTANGULAR) {
			// Bar plot
			// (count)
			ixes = () -> IntStream.range(0, 2 * schedule.entries.length + 2);
			// Each level takes two points, and the second one sits 1e-6 s before the next change,
			// so the line rises almost vertically. With initial value 2 and one entry (10 s, 5),
			// the points are (0, 2), (10 − 1e-6, 2), (10, 5) and (10.5 − 1e-6, 5); the last level
			// runs on to 1.05 times the last entry time.
			x = () -> (i) -> {
				int tix  = (i+1) / 2;
				double tOff  = i % 2 == 0 ? 0 : 1e-6;
				double tBase = tix == 0 ? 0 : (tix <= schedule.entries.length ?
								schedule.entries[tix-1].t.getValue(SI.SECOND) :
								schedule.entries[schedule.entries.length-1].t.getValue(SI.SECOND) * 1.05);
				return tBase - tOff;
			};
			// vix = i/2 picks the level for each pair of points: pair 0 uses the initial value and
			// pair k uses entry k-1, with the final pair repeating the last entry's value.
			y = () -> (i) -> {
				int vix = i / 2;
				return vix == 0 ? schedule.getInitialValue().getValue(d_valUnit) :
								  (vix < schedule.entries.length ?
								   schedule.entries[vix-1].val.getValue(d_valUnit) :
								   schedule.entries[schedule.entries.length-1].val.getValue(d_valUnit));
			};
			
		} else {
			assert false : "Schedule is not a valid type.";
		}
		
		d_series = new LWSeries(ixes, x, y, "", Color.BLUE, 14, 0, 1);
		d_series.open();
		d_graph.addSeries(d_series);
		// The repaint is queued on the event thread so that it runs after the current event has
		// been handled.
		EventQueue.invokeLater(() -> {d_graph.repaint();});
	}
	
	/**
	 * Closes the plotted series if it is still open; ScheduleField calls this once its dialog has
	 * finished.
	 */
	@Override
	public void close() {
		if ((d_series != null) && d_series.isOpen()) {
			d_series.close();
		}
	}
}
