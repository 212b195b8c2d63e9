/*
 * Provides a "Show Results" action, offered on double-click and in the context menu's EDIT group.
 * On selection-changed, model-reset or model-loaded events it re-enables or disables itself from
 * the current selection. When run, it climbs from the selected node to its SimulationRoot ancestor
 * and shows that simulation. Every other SimulationRoot under the same ResultsRoot is hidden, and
 * all of this happens under a write lock as one undo step.
 */
package evdator.feature.results;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Events;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.actions.Visibility;
import evdator.data.EvdatorData;
import evdator.feature.comps.IContextMenuItem;
import evdator.feature.comps.IDefaultAction;
import evdator.gui.ContextMenuUtils;

class ShowResultsAction implements IContextMenuItem, IDefaultAction, IEventObserver {
	
	/**
	 * A single hook is returned for double-click and added to the context menu, so one setEnabled
	 * call covers both.
	 */
	final UIHook showResults = new UIHook(new ShowResults(), Intl.intl("Show Results"));
	
	public ShowResultsAction() {}
	
	@Override
	public Collection<UIHook> getDoubleClickActions() {
		return Arrays.asList(showResults);
	}

	@Override
	public void update(Events events) {
		IEventRecord<IDomainObject> changelog = events.getEvents(IDomainObject.class);
		
		if (changelog.containsChange(EvdatorData.SELECTION_CHANGED) || 
				changelog.containsChange(EvdatorData.MODEL_RESET) ||
				changelog.containsChange(EvdatorData.MODEL_LOADED)) {
			EvdatorData md = EvdatorApp.getAppData();
			assert md != null;
			updateEnabled(md);
		}
	}
	
	private void updateEnabled(EvdatorData md) {
		// Enablement is left entirely to isSingleExclusive, called with the SimulationRoot and
		// VisRoot classes.
		boolean enabledFlag = md.selection.isSingleExclusive(DataNode.SimulationRoot.class, DataNode.VisRoot.class);
		showResults.setEnabled(enabledFlag);
	}
	
	private static class ShowResults extends AMerlinOp {

		@Override
		public void run(EvdatorApp app, EvdatorData md) {
			Collection<DataNode> targets = md.selection.getSelected(DataNode.class);
			// The size of one depends on the enablement check in updateEnabled.
			assert targets.size() == 1;
			DataNode target = targets.iterator().next();
			
			while (!DataNode.SimulationRoot.class.isInstance(target)) target = (DataNode) md.hierarchy.getParent(target);
			
			// The lambda below captures this set to keep the shown node out of toHide.
			final Collection<DataNode> toShow = Collections.singleton(target);
			
			//show this one results, hide others
			DataNode.ResultsRoot root = (DataNode.ResultsRoot) md.hierarchy.getParent(target);
			// For example, if the ResultsRoot holds simulations A, B and C and the climb ended at
			// B, then toHide is {A, C}.
			Collection<DataNode.SimulationRoot> toHide = root.flatten(DataNode.SimulationRoot.class, (r) -> !toShow.contains(r));
			
			
			// The try-with-resources block releases the write lock even if an undo or visibility
			// step throws.
			try (EvdatorData.WriteLock ignored = md.lockWrite()) {
				Undo.begin(Intl.intl("Show Results"));
				// The selection-restoring entry is recorded before the selection is cleared, so
				// undo can bring the earlier selection back.
				Undo.insertUndoEntry_restoreSelection(md);
				md.selection.clear();
				Visibility.setVisibility(md, toShow, toHide, true);
				Undo.end(md);
			}
		}
		
	}

	@Override
	public void addContextMenuItem(GroupedSequence root) {
		// Places the same hook under the EDIT node's id in the context menu tree.
		root.getNode(ContextMenuUtils.ContextMenuNode.EDIT.id).add(showResults);
	}

}
