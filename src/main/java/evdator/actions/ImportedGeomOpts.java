/*
 * Applies a fixed options value and state to every deep-selected ImportedGeom, as one undo step
 * named by d_name under a write lock. The action is available only while the deep selection holds
 * an ImportedGeom.
 */
package evdator.actions;

import java.util.Collection;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

import evdator.EvdatorApp;
import evdator.data.ImportedGeom;
import evdator.data.EvdatorData;

public class ImportedGeomOpts extends AMerlinOp implements IEventObserver {
	private final String d_name;
	/**
	 * Passed unchanged to setOptionsState together with d_state on each run.
	 */
	private final int d_options;
	private final boolean d_state;
	
	
	public ImportedGeomOpts(String name, boolean state, int options) {
		d_name = name;
		d_options = options;
		d_state = state;
		SelectionObserver.add(this, ImportedGeom.class);
		// update does not read its argument, so null sets the initial enabled state.
		update(null);
	}
	
	@Override
	public void update(Events events) {
		setEnabled(!EvdatorApp.getApp().getData().selection.isDeepEmpty(ImportedGeom.class));
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		try (EvdatorData.WriteLock lock = md.lockWrite()) {
			Undo.begin(d_name);
			
			Collection<ImportedGeom> objs = md.selection.getDeepSelected(ImportedGeom.class);
			for (ImportedGeom ig : objs) {
				// All options values are saved for undo before any is changed.
				ig.insertUndoEntry_propRestore(ImportedGeom.PROP_OPTIONS);
			}
			
			for (ImportedGeom ig : objs) {
				ig.setOptionsState(d_state, d_options);
			}
			
			Undo.end(md);
		}
	}
}
