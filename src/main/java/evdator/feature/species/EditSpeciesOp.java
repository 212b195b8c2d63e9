/*
 * Provides the per-species edit command, reached from the context menu, a double-click or the
 * selection ribbon. It opens the same manager dialog as the menu command. As an event observer, it
 * re-evaluates whether it is enabled when the selection changes or the model is reset or loaded.
 */
package evdator.feature.species;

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
import evdator.data.EvdatorData;
import evdator.feature.comps.IContextMenuItem;
import evdator.feature.comps.IDefaultAction;
import evdator.gui.ContextMenuUtils;

public class EditSpeciesOp extends AMerlinOp implements IContextMenuItem, IDefaultAction, IEventObserver
{
	final UIHook uiHook;
	
	public EditSpeciesOp()
	{
		this.uiHook = new UIHook(this, Intl.intl("&Edit Species...,-,Edit species properties"));
	}
	
	@Override
	public void run(EvdatorApp app, EvdatorData md)
	{
		// This reuses the manager dialog rather than a separate editor, so the current selection
		// decides which species is shown first.
		EditSpeciesMgrOp.showDlg( app, md);
	}
	
	//-----------------------------------------------------------
	//              explicit methods
	//-----------------------------------------------------------
	
	@Override
	public void update(Events events)
	{
		IEventRecord<IDomainObject> changelog = events.getEvents(IDomainObject.class);
		// Other event types are ignored, so the enabled state is refreshed only on these three
		// changes.
		if (changelog.containsChange( EvdatorData.SELECTION_CHANGED) ||
				changelog.containsChange( EvdatorData.MODEL_RESET) ||
				changelog.containsChange( EvdatorData.MODEL_LOADED))
		{
			EvdatorData md = EvdatorApp.getAppData();
			assert md != null;
			
			updateEnabled(md);
		}
	}
	
	private void updateEnabled( EvdatorData md)
	{
		// The enabled state follows the selection's isSingleExclusive check over Species and
		// SpeciesRoot.
		setEnabled(md.selection.isSingleExclusive( Species.class, SpeciesRoot.class));
	}
	
	@Override
	public Collection<UIHook> getDoubleClickActions()
	{
		// Double-clicking runs the same hook as the context menu item.
		return Collections.singleton( uiHook);
	}
	
	@Override
	public void addContextMenuItem(GroupedSequence root)
	{
		// The hook is registered under the CREATE node of the context menu.
		root.getNode( ContextMenuUtils.ContextMenuNode.CREATE.id).add(uiHook);
	}
}
