/*
 * Menu operation that opens the air handling system manager dialog modally over the main frame.
 * The dialog is backed by a SimpleAHSManager over the feature's SimpleAHSRoot and preselects the
 * first selected SimpleAHS, or nothing. The hook starts disabled. updateEnabled enables it only
 * for a single exclusive selection among SimpleAHSRoot and SimpleAHS, and does nothing when no app
 * data is loaded.
 */
package evdator.feature.ahssimple;

import java.util.Set;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.data.EvdatorData;

public class EditSimpleAHSOp extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new EditSimpleAHSOp(), Intl.intl("&Edit Air Handling Systems..., -, Edit air handling systems"));

	static {
		UI_HOOK.setEnabled(false);
	}
	
	@Override
	public void run(EvdatorApp app, final EvdatorData vd) {
		SimpleAHSRoot dataRoot = vd.getComponentData(SimpleAHSFeature.GUID);
		SimpleAHSManager manager = new SimpleAHSManager(dataRoot);
		SimpleAHSManagerDlg dlg = new SimpleAHSManagerDlg(app.getMainFrame());

		Set<SimpleAHS> selected = vd.selection.getSelected(SimpleAHS.class);
		dlg.init(vd, manager, selected.iterator().hasNext() ? selected.iterator().next() : null);

		dlg.doModal();
	}

	
	public static void updateEnabled() {
		EvdatorData vd = EvdatorApp.getAppData();
		if (vd != null) {
			EditSimpleAHSOp op = (EditSimpleAHSOp)UI_HOOK.getMerOp();
			op.setEnabled(vd.selection.isSingleExclusive(SimpleAHSRoot.class, SimpleAHS.class));
		}
	}
}
