/*
 * Excludes the deep-selected imported geometry from room extraction by setting its import type to
 * IGNORED. The action is available only while the deep selection holds at least one ImportedGeom,
 * and the change is made as one undo step under a write lock.
 */
package evdator.actions;

import java.util.Collection;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.ImportType;
import evdator.data.ImportedGeom;
import evdator.data.EvdatorData;

public class IgnoreImportedGeom extends AMerlinOp implements IEventObserver {
	public static final UIHook UI_HOOK = new UIHook(new IgnoreImportedGeom(), Intl.intl("Exclude from room extraction"));

	public IgnoreImportedGeom() {
		SelectionObserver.add(this, ImportedGeom.class);
		// update ignores its events argument, so null is enough to set the initial state.
		update(null);
	}
	
	@Override
	public void update(Events events) {
		setEnabled(!EvdatorApp.getApp().getData().selection.isDeepEmpty(ImportedGeom.class));
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md) {
		try (EvdatorData.WriteLock lock = md.lockWrite()) {
			Undo.begin(Intl.intl("Exclude from room extraction"));
			
			Collection<ImportedGeom> objs = md.selection.getDeepSelected(ImportedGeom.class);
			// Undo entries are recorded for every object before any is changed, so undo restores
			// each previous import type.
			for (ImportedGeom ig : objs) {
				ig.insertUndoEntry_propRestore(ImportedGeom.PROP_IMPORTED_TYPE);
			}
			
			for (ImportedGeom ig : objs) {
				ig.setImportedType(ImportType.IGNORED);
			}
			
			Undo.end(md);
		}
	}
}
