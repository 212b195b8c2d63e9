/*
 * Shows a Schedule-valued property as a mode combo box plus either a constant-value field or a
 * button that opens ScheduleEditorPnl in a modal dialog. Each user change replaces d_currVal and
 * fires a "value" property change with the old and new schedules. It then calls sync, which pushes
 * d_currVal back into the combo box, the field and the button text. The display unit follows
 * UnitUpdator through update, and ScheduleUnitSource lets the value fields read that unit.
 */
package evdator.gui.value;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.Objects;

import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Global;
import thunderheadeng.util.IObserver;
import thunderheadeng.util.ObservableProxy;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.value.Schedule;
import evdator.gui.UnitUpdator;
import evdator.unitsystem.UnitSystem;
import evdator.unitsystem.UnitUpdatableComponent;
import evdator.util.MerlinUtil;

public class ScheduleField extends guiPanel implements UnitUpdatableComponent {
	private static final long serialVersionUID = 1L;
	public static final String VALUE = "value";
	
	private final String d_propName;
	/**
	 * Display unit; update replaces it, and the value fields read it through d_unitSource.
	 */
	private Unit d_unit;
	
	private final ScheduleUnitSource d_unitSource;
	
	/**
	 * Current value; when it is null, the button shows "<varies>" and no mode is selected.
	 */
	private Schedule d_currVal;
	private final guiComboBox<RequireEntries> d_modeCB;
	private final ValueField<UnitDouble> d_constFld;
	private final HTMLBtn d_scheduleBtn;
	
	/**
	 * NO_ENTRIES shows the constant field and ENTRIES shows the schedule button.
	 */
	private enum RequireEntries {
		NO_ENTRIES ("Constant"),
		ENTRIES    ("Schedule");
		
		public final String name;
		
		private RequireEntries(String name) {
			this.name = name;
		}
		
		@Override
		public String toString() { return name; }
	}
	
	public ScheduleField(String propName, int unit, UnitDoubleVR range) {
		d_propName = propName;
		d_unit = EvdatorApp.getApp().getUnitSystem().getUnit(unit);
		d_unitSource = new ScheduleUnitSource(this);
		
		d_constFld = ValueFields.udFld(d_unitSource, range);
		// On commit, the field's value becomes a constant schedule; a value equal to the current
		// one fires nothing.
		d_constFld.addValueListener(ValueField.VAL_COMMIT, (e) -> {
			Schedule newVal = Schedule.newConstant((UnitDouble)d_constFld.getValue());
			if (!Objects.equals(d_currVal, newVal)) {
				Schedule oldVal = d_currVal;
				d_currVal = newVal;
				firePropertyChange(VALUE, oldVal, newVal);
				sync();
			}
		});
		
		d_scheduleBtn = new HTMLBtn("");
		// Each click builds a fresh editor with its own value field on the same unit source and
		// range; the editor is closed once the dialog returns.
		d_scheduleBtn.addActionListener((e) -> {
			// Unit type 1 is time.
			ScheduleEditorPnl editorPnl = new ScheduleEditorPnl(
					propName, UnitSystem.getType(1, true), 
					ValueFields.udFld(d_unitSource, range));
			editorPnl.load(d_currVal);
			Window parent = SwingUtilities.getWindowAncestor(ScheduleField.this);
			String title = String.format(Intl.intl("Edit %s"), propName);
			guiDialog dlg = new guiDialog(parent, title, 9);
			dlg.setResizable(true);
			
			guiPanel pane = dlg.getDialogPane();
			pane.setLayout(new BorderLayout());
			pane.add(editorPnl, BorderLayout.CENTER);
			// The edit is applied only when doModal returns 1, the dialog reports a modification,
			// and save yields a non-null schedule that differs from the current one.
			if (dlg.doModal() == 1 && dlg.isModified()) {
				Schedule newVal = editorPnl.save();
				if ((newVal != null) && !Objects.equals(d_currVal, newVal)) {
					Schedule oldVal = d_currVal;
					d_currVal = newVal;
					firePropertyChange(VALUE, oldVal, newVal);
					sync();
				}
			}
			editorPnl.close();
		});
		
		d_modeCB = new guiComboBox<>(RequireEntries.values());
		// Switching to constant keeps only the initial value and drops the entries; switching to
		// schedule wraps a constant in a rectangular schedule with no entries. When the value
		// already matches the mode, or is null, only the visibility changes, so the
		// setSelectedItem call in sync does not trigger a second conversion.
		d_modeCB.addActionListener((e) -> {
			switch ((RequireEntries)d_modeCB.getSelectedItem()) {
				case null:
				case NO_ENTRIES: {
					d_constFld.setVisible(true);
					d_scheduleBtn.setVisible(false);
					if ((d_currVal != null) && d_currVal.type.hasEntries) {
						Schedule oldVal = d_currVal;
						d_currVal = Schedule.newConstant(oldVal.initVal);
						firePropertyChange(VALUE, oldVal, d_currVal);
						sync();
					}
				} break;
				case ENTRIES: {
					d_constFld.setVisible(false);
					d_scheduleBtn.setVisible(true);
					if ((d_currVal != null) && !d_currVal.type.hasEntries) {
						Schedule oldVal = d_currVal;
						d_currVal = Schedule.newRectangular(oldVal.initVal, new Schedule.Entry[0]);
						firePropertyChange(VALUE, oldVal, d_currVal);
						sync();
					}
				} break;
			}
		});
		// d_currVal is still null here, so this only sets the starting visibility.
		d_modeCB.setSelectedItem(RequireEntries.NO_ENTRIES);
		
		setLayout(new MigLayout("insets 0"));
		add(d_modeCB);
		add(d_constFld,   "hidemode 1, wmin 90");
		add(d_scheduleBtn, "hidemode 1, wmin 90");
		sync();
		
		UnitUpdator.addComp(this);
	}
	
	/**
	 * The unit is compared by reference, so a distinct but equal unit instance still marks the
	 * unit source changed and re-syncs the widgets.
	 */
	@Override
	public void update(Unit newUnit) {
		if (d_unit != newUnit) {
			d_unit = newUnit;
			d_unitSource.setChanged();
			sync();
		}
	}
	
	@Override
	public Unit getDisplayUnit() { return d_unit; }
	
	public String getPropName() { return d_propName; }
	
	/**
	 * Unlike user edits, this fires no property change.
	 */
	public void setValue(Schedule value) {
		d_currVal = value;
		sync();
	}
	public Schedule getValue() {
		return d_currVal;
	}
	
	
	/**
	 * Constant schedules are formatted by Global.format without the display unit; the other types
	 * use MerlinUtil.format with d_unit. Any other type throws MatchException.
	 */
	private String describe(Schedule schedule) {
		String text;
		switch (schedule.type) {
			case CONSTANT: 
				text = String.format(Intl.intl("Always %s"),
						Global.format(schedule.getInitialValue()));
				break;
			case RECTANGULAR:
				text = String.format(Intl.intl("t(0) = %s, ..."),
						MerlinUtil.format(schedule.getInitialValue(), d_unit));
				break;
			case TRAPEZOIDAL:
				text = String.format(Intl.intl("t(0) = %s -> ..."),
						MerlinUtil.format(schedule.getInitialValue(), d_unit));
				break;
			default:
				throw new MatchException(null, null);
		}
		return text;
	}
	
	/**
	 * The button text is HTML, so the null case escapes the angle brackets to show them literally.
	 */
	private void sync() {
		if (d_currVal != null) {
			d_scheduleBtn.setText(describe(d_currVal));
			d_modeCB.setSelectedItem(d_currVal.type.hasEntries ? RequireEntries.ENTRIES
																: RequireEntries.NO_ENTRIES);
			d_constFld.setValue(d_currVal.initVal);
		} else {
			d_scheduleBtn.setText("&lt;" + Intl.intl("varies") + "&gt;");
			d_modeCB.setSelectedItem(null);
			d_constFld.setValue(null);
		}
	}
	
	/**
	 * Gives the value fields the owning field's display unit; setChanged flags the proxy so that
	 * its observers can pick up a unit change.
	 */
	private static class ScheduleUnitSource implements IUnitSrc {
		
		private final ObservableProxy d_observable = new ObservableProxy(this);
		private final ScheduleField d_scheduleField;
		
		public ScheduleUnitSource(ScheduleField field) {
			d_scheduleField = field;
		}
		
		@Override public Unit getUnit() { return d_scheduleField.getDisplayUnit(); }
		
		public void addObserver   (IObserver observer, boolean weakRef) {
			d_observable.addObserver   (observer, weakRef);
		}
		public void deleteObserver(IObserver observer) {
			d_observable.deleteObserver(observer);
		}
		
		public void setChanged() { d_observable.setChanged(true); }
	}
}
