/*
 * Opens the simulation-parameters dialog on the stored SimParamsProps. If the user confirms and
 * something was edited, it writes the values back under the data write lock and then fires
 * SIM_PARAMS_CHANGED.
 */
package evdator.feature.simparams;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.data.EvdatorData;

public class EditSimParamsAction extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(
			new EditSimParamsAction(), 
			Intl.intl("Simulation &Parameters...,-,Edit Simulation Parameters"));

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		EditSimParamsDlg d_dlg = new EditSimParamsDlg(app.getMainFrame(), md.getUnitSystem(), md);
		SimParamsProps dm = md.getComponentData(SimParamsFeature.GUID);
		d_dlg.load(dm);
		
		if (d_dlg.doModal() == 1) {
			if (d_dlg.isModified()) {
				// Try-with-resources releases the write lock before the event is fired, so
				// listeners run outside the lock.
				try (EvdatorData.WriteLock lock = md.lockWrite()) {
					d_dlg.store(dm);
				}
				md.pauseUpdates();
				md.getEvents().changed(md, EvdatorData.SIM_PARAMS_CHANGED);
				md.resumeUpdates();
			}
		}
	}
}
