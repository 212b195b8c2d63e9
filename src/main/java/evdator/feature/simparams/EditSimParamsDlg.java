/*
 * Builds a modal tabbed dialog that edits one SimParamsProps record through three panels: time,
 * environment and simulator. The dialog's load and store pass the record to every panel in tab
 * order, and each panel moves values between the record and its controls. The time panel couples
 * its two method combos so the allowed method pairs stay consistent. It also enables the duration
 * fields only when a transient method is chosen. The environment panel warns about zones with
 * locally defined temperatures whenever the default temperature is edited.
 */
package evdator.feature.simparams;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.Pair;

import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.simparams.SimParamsProps.AirflowSimMethod;
import evdator.feature.simparams.SimParamsProps.ContaminantSimMethod;
import evdator.unitsystem.UnitSystem;

public class EditSimParamsDlg extends guiDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * Maps tab title to panel; the LinkedHashMap's insertion order fixes both the tab order and
	 * the order in which load and store reach the panels.
	 */
	private final Map<String, EditorPanel> d_tabs = new LinkedHashMap<>();
	
	/**
	 * Contract for each tab: load copies record values into the controls, store copies control
	 * values back into the record.
	 */
	private static abstract class EditorPanel extends guiPanel {
		private static final long serialVersionUID = 1L;
		
		public abstract void load(SimParamsProps dm);
		public abstract void store(SimParamsProps dm);
	}
	
	public EditSimParamsDlg(JFrame owner, UnitSystem usys, EvdatorData md) {
		super(owner, Intl.intl("Simulation Parameters"), 9);

		d_tabs.put(Intl.intl("Time"), new TimeEditor());
		d_tabs.put(Intl.intl("Environment"), new WeatherEditor(usys, md));
		d_tabs.put(Intl.intl("Simulator"), new AirflowNumericEditor());
		
		JTabbedPane jtp = new JTabbedPane();
		for (Map.Entry<String, EditorPanel> entry : d_tabs.entrySet()) {
			jtp.addTab(entry.getKey(), entry.getValue());
		}
		
		guiPanel dlgPanel = getDialogPane();
		dlgPanel.setLayout(new BorderLayout());
		dlgPanel.add(jtp, BorderLayout.CENTER);
	}
	
	/**
	 * Must be called before doModal; clearing the modified flag afterwards keeps the values just
	 * filled in from counting as user edits.
	 */
	public void load(SimParamsProps dm) {
		for (Map.Entry<String, EditorPanel> entry : d_tabs.entrySet()) {
			entry.getValue().load(dm);
		}
		setModified(false);
	}

	/**
	 * Writes every tab's controls into dm; the action that calls this holds the data write lock
	 * around it.
	 */
	public void store(SimParamsProps dm) {
		for (Map.Entry<String, EditorPanel> entry : d_tabs.entrySet()) {
			entry.getValue().store(dm);
		}
	}

	/**
	 * Edits the default zone and junction temperature, shown in the unit system's temperature
	 * unit.
	 */
	private static class WeatherEditor extends EditorPanel {
		private static final long serialVersionUID = 1L;

		private final ValueField<UnitDouble> defaultZoneTemp;
		private final EvdatorData d_md;

		public WeatherEditor(UnitSystem usys, EvdatorData md) {
			// Starts at 0.0 with no bounds; load replaces it with the stored value.
			defaultZoneTemp = ValueFields.udFld(0.0, DoubleVR.UNBOUNDED, usys.getTemperature());
			d_md = md;
			GridBagHelper gb = new GridBagHelper(this, true);
			gb.addRow(Intl.intl("Default Zone and Junction Temperature:"), defaultZoneTemp);
			gb.finalizeRows();
		}

		@Override
		public void load(SimParamsProps dm) {
			defaultZoneTemp.setValue(dm.get(SimParamsProps.defaultZoneTemp));
		}

		@Override
		public void store(SimParamsProps dm) {
			dm.set(SimParamsProps.defaultZoneTemp, defaultZoneTemp.getValue());
		}

		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			// Captured before the base validation runs, because the warning below depends only on
			// whether the temperature field was edited.
			boolean modified = defaultZoneTemp.isModified();
			
			// If base validation fails, no warning is shown and the dialog stays open.
			if (!super.validateData(showWarn, allowModify))
				return false;

			List<SchematicRoom> localpropList = new ArrayList<>();
			
			if (modified) {
				// Collects each zone-type room whose temperature is defined locally; per the
				// message, these rooms ignore the new default.
				for (SchematicRoom obj : d_md.floors.flattenRooms(SchematicRoom.class, ISchematicRoom.Type.ZONE)) {
					if (obj.getTempDefinedLocally()) {
						localpropList.add(obj);
					}
				}

				if (!localpropList.isEmpty()) {
					String message;

					// A single zone is named; with two or more only the count is given, e.g. 3
					// gives "3 zones have a custom zone temperature...".
					if (localpropList.size() == 1) {
						message = String.format(
								Intl.intl("Zone <b>%1$s</b> has a custom zone temperature defined and will not be<br>"
										+ "affected by the default temp change."),
								localpropList.get(0).getName());
					} else {
						message = String.format(Intl.intl("%1$d zones have a custom zone temperature defined and will not be<br>"
										+ "affected by the default temp change."),
								localpropList.size());
					}

					// The html wrapper makes the Swing label render the <b> and <br> markup.
					message = "<html>" + message + "</html>";

					guiPanel panel = new guiPanel();
					GridBagHelper gb = new GridBagHelper(panel);
					gb.addFilledRow(message);
					gb.finalizeRows();
					// The warning is informational only: validation still returns true, so the
					// edit is accepted.
					javax.swing.JOptionPane.showMessageDialog(this, panel, Intl.intl("Custom Zones"),
							javax.swing.JOptionPane.WARNING_MESSAGE);
				}
			}

			return true;
		}
	}
	
	/**
	 * Edits the density-convergence settings used by the simulator.
	 */
	private static class AirflowNumericEditor extends EditorPanel {
		private static final long serialVersionUID = 1L;

		private final guiCheckBox d_ckRunSteady;
		private final guiCheckBox d_ckVaryDensity;
		private final ValueField<Integer> maxField;
		
		public AirflowNumericEditor() {
			d_ckRunSteady = new guiCheckBox(Intl.intl("Run steady state initialization to convergence"));
			d_ckRunSteady.setToolTipText(Intl.intl("Transient simulations will initialize with a steady state that converges "
					+ "on zone density, pressure, and airflow."));

			d_ckVaryDensity = new guiCheckBox(Intl.intl("Vary density during time step"));
			d_ckVaryDensity.setToolTipText(Intl.intl("Zone densities will vary during transient time steps until zone "
					+ "density, pressure, and airflow converge. "));
			
			guiLabel maxIterationPerStep = new guiLabel(Intl.intl("Max iterations per time step:"));
			maxIterationPerStep.setToolTipText(Intl.intl("The maximum number of iterations on zone density per transient time step for convergence."));
			
			// The iteration limit accepts any integer of 0 or greater.
			maxField = ValueFields.intFld(IntVR.ge(0));
			
			LinkStatus.link(d_ckVaryDensity, maxIterationPerStep, maxField);

			GridBagHelper gb = new GridBagHelper(this, true);

			gb.addTitle(Intl.intl("Density Control Parameters"));
			gb.indent();
				gb.addRow(d_ckRunSteady, 0);
				gb.addRow(d_ckVaryDensity, 0);
				gb.addIdentRow(maxIterationPerStep, maxField);
			gb.unindent();

			gb.finalizeRows();
		}
		
		@Override
		public void load(SimParamsProps dm) {
			d_ckRunSteady.setSelected(dm.get(SimParamsProps.runSteady));
			d_ckVaryDensity.setSelected(dm.get(SimParamsProps.varyDensity));
			maxField.setValue(dm.get(SimParamsProps.maxIteration));
		}

		@Override
		public void store(SimParamsProps dm) {
			dm.set(SimParamsProps.runSteady, d_ckRunSteady.isSelected());
			dm.set(SimParamsProps.varyDensity, d_ckVaryDensity.isSelected());
			dm.set(SimParamsProps.maxIteration, maxField.getValue());
		}
	}
	
	/**
	 * Edits the airflow and contaminant simulation methods and the transient run length and
	 * timestep.
	 */
	private static class TimeEditor extends EditorPanel {
		private static final long serialVersionUID = 1L;

		private final guiComboBox<AirflowSimMethod> d_cbAirflowSimMethod;
		private final guiComboBox<ContaminantSimMethod> d_cbContaminantSimMethod;
		private final ValueField<UnitDouble> d_simTime;
		private final ValueField<UnitDouble> d_simTimestep;

		public TimeEditor() {
			guiLabel airflowSimLbl = guiUtil.lbl(Intl.intl("Airflow Simulation Method:"), Intl.intl("Whether to run a steady-state or transient simulation of airflows."));
			{
				// Each combo entry pairs the method's display name with its description.
				d_cbAirflowSimMethod = guiUtil.newCombo(method -> new Pair<>(method.name, method.desc), AirflowSimMethod.values());
			}

			guiLabel contaminantSimLbl = guiUtil.lbl(Intl.intl("Contaminant Simulation Method:"), Intl.intl("Whether to run a steady-state or transient simulation of contaminants."));
			{
				d_cbContaminantSimMethod = guiUtil.newCombo(method -> new Pair<>(method.name, method.desc), ContaminantSimMethod.values());
			}

			guiLabel simulationTimeLbl = guiUtil.lbl(Intl.intl("Simulation Time:"), Intl.intl("Length of a transient simulation."));
			{
				// The duration starts at 0 s and is bounded to the range 0 to 24 hours.
				d_simTime = ValueFields.udFld(new UnitDouble(0, SI.SECOND), UnitDoubleVR.between(0.0, 24.0, NonSI.HOUR, true, true));
			}
			
			guiLabel simulationTimestepLbl = guiUtil.lbl(Intl.intl("Timestep:"), Intl.intl("Time between each calculation in a transient simulation."));
			{
				// The timestep is bounded from 1 second to 24 hours.
				d_simTimestep = ValueFields.udFld(new UnitDouble(0, SI.SECOND), UnitDoubleVR.between(new UnitDouble(1.0, SI.SECOND), new UnitDouble(24.0, NonSI.HOUR), true, true));
			}
			
			// keep transient time settings enabled any time that either airflow or contaminants need it
			// and force contaminants to transient when airflow is transient
			Runnable updateTimesEnabled = () -> {
				// E.g. steady airflow with transient contaminants still enables both time fields.
				boolean enabled = (
						(d_cbAirflowSimMethod.getSelectedItem() == AirflowSimMethod.TRANSIENT) || 
						(d_cbContaminantSimMethod.getSelectedItem() == ContaminantSimMethod.TRANSIENT)
				);
				d_simTime.setEnabled(enabled);
				d_simTimestep.setEnabled(enabled);
			};
			// If setting contaminants to TRANSIENT fires the contaminant listener, that listener's
			// STEADY check fails, so the two listeners cannot bounce back and forth.
			d_cbAirflowSimMethod.addActionListener(e -> {
				if (d_cbAirflowSimMethod.getSelectedItem() == AirflowSimMethod.TRANSIENT)
					d_cbContaminantSimMethod.setSelectedItem(ContaminantSimMethod.TRANSIENT);
				updateTimesEnabled.run();
			});
			// This mirrors the airflow rule, so the only mixed pair left is steady airflow with
			// transient contaminants.
			d_cbContaminantSimMethod.addActionListener(e -> {
				if (d_cbContaminantSimMethod.getSelectedItem() == ContaminantSimMethod.STEADY)
					d_cbAirflowSimMethod.setSelectedItem(AirflowSimMethod.STEADY);
				updateTimesEnabled.run();
			});

			GridBagHelper gb = new GridBagHelper(this, true);

			gb.addTitle(Intl.intl("Simulation Method"));
			gb.indent();
				gb.addRow(airflowSimLbl, d_cbAirflowSimMethod);
				gb.addRow(contaminantSimLbl, d_cbContaminantSimMethod);
			gb.unindent();

			gb.addTitle(Intl.intl("Simulation Time"));
			gb.indent();

				gb.addRow(simulationTimeLbl, d_simTime);
				gb.addRow(simulationTimestepLbl, d_simTimestep);

			gb.unindent();
			gb.finalizeRows();
		}

		@Override
		public void load(SimParamsProps dm) {
			d_cbAirflowSimMethod.setSelectedItem(dm.get(SimParamsProps.airflowSimMethod));
			d_cbContaminantSimMethod.setSelectedItem(dm.get(SimParamsProps.contaminantSimMethod));
			d_simTime.setValue(dm.get(SimParamsProps.simulationTime));
			d_simTimestep.setValue(dm.get(SimParamsProps.simulationTimestep));
		}

		@Override
		public void store(SimParamsProps dm) {
			// The casts are needed because getSelectedItem returns Object.
			dm.set(SimParamsProps.airflowSimMethod, (AirflowSimMethod) d_cbAirflowSimMethod.getSelectedItem());
			dm.set(SimParamsProps.contaminantSimMethod, (ContaminantSimMethod) d_cbContaminantSimMethod.getSelectedItem());
			dm.set(SimParamsProps.simulationTime, d_simTime.getValue());
			dm.set(SimParamsProps.simulationTimestep, d_simTimestep.getValue());
		}
	}
}
