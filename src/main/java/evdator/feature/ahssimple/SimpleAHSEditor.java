/*
 * Swing editor panel for one SimpleAHS, laid out with MigLayout as label, glue and field rows for
 * the name, description and minimum outdoor-air flow. init loads an object's values into the
 * fields, or disables the panel for null. commit writes the fields back inside an undoable,
 * write-locked operation run through UIHook. Both methods clear the modified flag.
 */
package evdator.feature.ahssimple;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiSeparator;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.gui.guiUtil;
import evdator.unitsystem.UnitSystem;

public class SimpleAHSEditor extends guiPanel implements IEditor<SimpleAHS>{

	private final guiTextField d_nameField;
	private final guiTextField d_descriptionField;
	private final ValueField<UnitDouble> d_minimumOAFlowField;
	
	public SimpleAHSEditor() {
		super(new MigLayout("insets 0", "[left][grow][right]"));

		d_nameField = new guiTextField();
		d_descriptionField = new guiTextField();
		// Accepts flows of at least 0 kg/s, shown with unit type 17.
		d_minimumOAFlowField = ValueFields.udFld(UnitSystem.getType(17, false), UnitDoubleVR.ge(0, SI.KILOGRAM.divide(SI.SECOND)));
		
		addRow(this, Intl.intl("Name:"), Intl.intl("Unique Simple Air Handling System Name."),
				d_nameField, "growx, wrap");
		
		addRow(this, Intl.intl("Description:"), Intl.intl("Simple Air Handling System description."),
				d_descriptionField, "width pref*2.5, growx, wrap");
		
		add(new guiSeparator(), "growx, span, wrap");
		
		addRow(this, Intl.intl("Minimum OA Flow:"), Intl.intl("Simple Air Handling System Outdoor Air Flow."),
				d_minimumOAFlowField, "sg 1, wrap");
	}
	
	/**
	 * Adds three cells per row, in order: an HTML label, glue and the component. Constraints are
	 * joined with ", ", so ("sg 1", "wrap") becomes "sg 1, wrap". With no constraints the
	 * component gets "wrap", so the next row starts on a new line. The returned list holds the
	 * same three components.
	 */
	private static List<Component> addRow(guiPanel migPanel, String intl, String tooltip,
			Component comp, String... compConstraints) {

		List<Component> comps = new ArrayList<>();

		guiLabel label = guiUtil.lblHtml(intl, tooltip);
		comps.add(label);
		migPanel.add(label);

		Component glue = Box.createGlue();
		comps.add(glue);
		migPanel.add(glue, "");

		comps.add(comp);
		if (compConstraints.length > 0)
			migPanel.add(comp, String.join(", ", compConstraints));
		else
			migPanel.add(comp, "wrap");

		return comps;
	}
	
	@SuppressWarnings("synthetic-access")
	@Override
	public void init(SimpleAHS dataObj) {
		// For null the panel is only disabled; the fields keep their previous text.
		if (dataObj == null) {
			setEnabled(false);
			setModified(false);
			return;
		}
		
		d_nameField.setText(dataObj.getName());
		d_descriptionField.setText(dataObj.get(SimpleAHS.DESC));
		d_minimumOAFlowField.setValue(dataObj.get(SimpleAHS.MINIMUM_OA_FLOW));
		
		setEnabled(true);
		setModified(false);
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public SimpleAHS commit(SimpleAHS dataObj) {
		// The flag is cleared before the null check, so even a null commit drops the pending
		// modified state.
		setModified(false);
		if (dataObj == null) return null;
		
		AMerlinOp op = new AMerlinOp() {
			@Override
			public void run(EvdatorApp app, EvdatorData md) {
				// The restore entry is recorded before any field is written, so one undo reverts
				// the name, description and flow together.
				Undo.begin(Intl.intl("Edit Air Handling System"));
				try (EvdatorData.WriteLock lock = md.lockWrite()) {
					
					Undo.insertUndoEntry_restore(md, dataObj);
					
					dataObj.setName(d_nameField.getText());
					dataObj.set(SimpleAHS.DESC, d_descriptionField.getText());
					dataObj.set(SimpleAHS.MINIMUM_OA_FLOW, d_minimumOAFlowField.getValue());
					
					Undo.end(md);
				}
			}
		};
		UIHook.run(this, "SimpleAHSEditor.commit", op, 0);
		
		// Returns the same instance it was given, now updated.
		return dataObj;
	}

	@Override
	public guiPanel getEditorPanel() {
		return this;
	}
}
