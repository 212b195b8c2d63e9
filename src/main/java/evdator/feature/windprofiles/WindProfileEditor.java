/*
 * Provides the editing panel for one wind profile, with name and description fields, a curve fit
 * selector and a function table. init loads a profile into the controls, switches the table to the
 * stored fit, and disables the panel for default profiles. The panel's validateData checks the
 * point count, the required angles and periodicity. commit writes the controls back to the profile
 * as one undo step and then reloads it. Observers are forwarded to the panel.
 */
package evdator.feature.windprofiles;

import java.util.ArrayList;
import java.util.Observer;

import javax.swing.JOptionPane;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.Pair;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.value.APiecewiseFunction1d;
import evdator.gui.guiUtil;
import evdator.util.MerlinUtil;

//----------------------------------------------------------------------------------------------------------------------
public class WindProfileEditor implements IEditor<WindProfile>
{
	//------------------------------------------------------------------------------------------------------------------
	private final guiPanel d_panel;


	private final guiTextField d_nameField = new guiTextField();

	private final guiTextField d_descriptionField = new guiTextField();

	/**
	 * A null item is shown as mixed; other items render the fit's name and description as an HTML
	 * label.
	 */
	private final guiComboBox<WindProfile.CurveType> d_graphTypeCombo = guiUtil.newCombo(
			(type) -> (type != null) ? guiUtil.encodeToHtmlLabels(type.name, type.desc) : new Pair<>(Intl.intl("<mixed>"), null),
			WindProfile.CurveType.values());

	private final WindProfileFunction1dEditor editor;

	//------------------------------------------------------------------------------------------------------------------
	public WindProfileEditor()
	{
		editor = new WindProfileFunction1dEditor(WindProfile.PROP_FUNDAMENTAL);

		@SuppressWarnings("serial")
		guiPanel guiPanel = new guiPanel(new MigLayout("fill, insets 0"))
		{
			// The checks run in order and stop at the first failure, each showing an error dialog:
			// the base checks, the fit's minimum row count, all five quarter angles for TRIG, both
			// 0 and 360 for any fit, and then equal end values. Angles match within 1e-6.
			@Override
			public boolean validateData(boolean showWarn, boolean allowModify)
			{

				if (!super.validateData(showWarn, allowModify)) {
					return false;
				}

				final int numRows = editor.getRowCount();
				WindProfile.CurveType cur = (WindProfile.CurveType) d_graphTypeCombo.getSelectedItem();

				// Example: CUBIC needs 3 rows, so a table with 2 rows fails here with the message
				// that a cubic spline curve requires 3 points.
				if (numRows < cur.minPointsReq) {

					String msg = String.format(Intl.intl("%1$s curve requires %2$s points."), cur.desc, cur.minPointsReq);
					JOptionPane.showMessageDialog(this, msg,
							Intl.intl("Incomplete Entries"), JOptionPane.ERROR_MESSAGE);

					return false;
				}

				// The angles come from editor.saveValue, so they reflect the table under the
				// currently active fit.
				ArrayList<Double> degreeList = getDegreeList();
				if (cur == WindProfile.CurveType.TRIG && !MerlinUtil.containsAll(degreeList, 1.0e-6,
										0.0,90.0,180.0,270.0,360.0)) {

					JOptionPane.showMessageDialog(this, Intl.intl("Table must include all required angles: [0, 90, 180, 270, 360]"),
							Intl.intl("Incomplete Entries"), JOptionPane.ERROR_MESSAGE);

					return false;
				}

				if(!MerlinUtil.containsAll(degreeList, 1.0e-6, 0.0,360.0)) {

					JOptionPane.showMessageDialog(this, Intl.intl("The data points should start with angle 0 and end with angle 360."),
							Intl.intl("Incomplete Entries"), JOptionPane.ERROR_MESSAGE);

					return false;
				}

				if(!checkForPeriodic()) {

					JOptionPane.showMessageDialog(this, Intl.intl("Wind Profile data is not periodic."),
							Intl.intl("Errors in Table"), JOptionPane.ERROR_MESSAGE);

					return false;
				}

				return true;
			}
		};
		d_panel = guiPanel;

		guiPanel topSection = new guiPanel(new MigLayout("insets 0"));
		topSection.add(new guiLabel(Intl.intl("Name:")), "growx");
		topSection.add(d_nameField, "growx, wrap");
		topSection.add(new guiLabel(Intl.intl("Description:")));
		topSection.add(d_descriptionField);
		topSection.add(new guiLabel(Intl.intl("Curve Fit:")), "gap 195");
		topSection.add(d_graphTypeCombo);
		d_panel.add(topSection, "growx, wrap");

		guiPanel bottomSection = new guiPanel(new MigLayout("fill, insets 0"));
		bottomSection.add(editor, "grow, span 2");
		d_panel.add(bottomSection, "grow, push, span 2");
	}

	//------------------------------------------------------------------------------------------------------------------
	@Override
	public void init(WindProfile dataObj)
	{
		// A null profile disables the panel and clears the modified flag without loading anything.
		if(dataObj == null)
		{
			d_panel.setEnabled(false);
			d_panel.setModified(false);
			return;
		}
		// Changing the fit reloads the table's current points under the newly chosen fit.
		d_graphTypeCombo.addActionListener(evt -> updateType((APiecewiseFunction1d) editor.getValue(),
				(WindProfile.CurveType) d_graphTypeCombo.getSelectedItem()));
		load(dataObj);
	}

	//------------------------------------------------------------------------------------------------------------------
	private void load(WindProfile dataObj)
	{
		d_nameField.setText(dataObj.getName());
		d_descriptionField.setText(dataObj.get(WindProfile.DESC));
		// The stored function is converted to piecewise form and loaded under the stored fit
		// before that fit is selected in the combo.
		updateType(dataObj.get(WindProfile.FUNC).toPiecewise(Unit.ONE),dataObj.get(WindProfile.GRAPH_TYPE));

		d_graphTypeCombo.setSelectedItem(dataObj.get(WindProfile.GRAPH_TYPE));
		editor.resetSeries();

		// Default profiles are shown read-only. The modified flag is cleared so that loading does
		// not count as an edit.
		d_panel.setEnabled(!dataObj.get(WindProfile.IS_DEFAULT));
		d_panel.setModified(false);
	}

	//------------------------------------------------------------------------------------------------------------------
	private void updateType(APiecewiseFunction1d func,WindProfile.CurveType cur)
	{
		// If the fit is none of the three, only an assertion reacts, and only when assertions are
		// enabled; otherwise the table is left as it was.
		if(cur == WindProfile.CurveType.LINEAR)
			editor.loadValueLinear(func);
		else if (cur == WindProfile.CurveType.CUBIC)
			editor.loadValueCubicSpline(func);
		else if (cur == WindProfile.CurveType.TRIG)
			editor.loadValueTrigonometric(func);
		else
			assert(false) : "Unknown curve type: " + cur;

	}


	//------------------------------------------------------------------------------------------------------------------
	@Override
	public boolean isModified()
	{
		return d_panel.isModified();
	}

	//------------------------------------------------------------------------------------------------------------------
	@Override
	public WindProfile commit(WindProfile dataObj)
	{
		// Cleared before the null check, so a commit with no profile still leaves the editor
		// unmodified.
		d_panel.setModified(false);

		if(dataObj == null)
		{
			return null;
		}
		// The edit runs as an op through UIHook.run on the panel. The write lock covers the undo
		// snapshot and all four sets, and the snapshot is taken before any change so that undo
		// restores the prior values.
		AMerlinOp op = new AMerlinOp() {
			@Override
			public void run(EvdatorApp app, EvdatorData md) {
				Undo.begin(Intl.intl("Edit Wind Profiles"));
				try(EvdatorData.WriteLock lock = md.lockWrite())
				{
					Undo.insertUndoEntry_restore(md, dataObj);
					dataObj.setName(d_nameField.getText());
					dataObj.set(WindProfile.DESC, d_descriptionField.getText());
					dataObj.set(WindProfile.GRAPH_TYPE,(WindProfile.CurveType) d_graphTypeCombo.getSelectedItem());
					// Saves the table under the editor's current fit, which updateType keeps in
					// step with the combo.
					dataObj.set(WindProfile.FUNC,editor.saveValue(null));
					Undo.end(md);

					// Reloading shows the stored values and clears the modified flag again.
					load(dataObj);
				}
			}
		};
		UIHook.run(d_panel, "WindProfileEditor.commit", op, 0);

		// Returns the same instance, which has been changed in place.
		return dataObj;
	}

	//------------------------------------------------------------------------------------------------------------------
	@Override
	public guiPanel getEditorPanel()
	{
		return d_panel;
	}

	//------------------------------------------------------------------------------------------------------------------
	@Override
	public void addObserver(Observer o)
	{
		d_panel.addObserver(o);
	}

	//------------------------------------------------------------------------------------------------------------------
	@Override
	public void removeObserver(Observer o)
	{
		d_panel.removeObserver(o);
	}

	//------------------------------------------------------------------------------------------------------------------
	private ArrayList<Double> getDegreeList() {

		// Builds a function from the current table and collects the unitless x of each point, in
		// the order that getInput returns them.
		APiecewiseFunction1d func = (APiecewiseFunction1d) editor.saveValue(null);
		ArrayList<Double> degreeList = new ArrayList<>(func.getInput().length);
		for (int i=0;i<func.getInput().length;i++)
			degreeList.add(func.getInput()[i].x.getValue(Unit.ONE));
		return degreeList;
	}

	//------------------------------------------------------------------------------------------------------------------
	// Checks the data for Periodic Functions.
	// Given a Wind Profile, check if function is periodic, i.e values at the first point and at the last point are same  
	private boolean checkForPeriodic() {

		APiecewiseFunction1d func = (APiecewiseFunction1d) editor.saveValue(null);

		int length = func.getInput().length;
		assert(length > 0);
		// Compares the y values of the first and last points within 1e-6: 0.7 at both ends passes,
		// while 0.7 and 0.6 fails.
		double degZeroValue =  func.getInput()[0].y.getValue(Unit.ONE);
		double deg360Value = func.getInput()[length-1].y.getValue(Unit.ONE);

		return Math.abs(degZeroValue - deg360Value) < 1.0e-6 ;
	}
	//------------------------------------------------------------------------------------------------------------------
}

//----------------------------------------------------------------------------------------------------------------------
