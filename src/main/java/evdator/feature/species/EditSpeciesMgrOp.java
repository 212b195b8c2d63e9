/*
 * Adds the "Edit Species..." entry to the application menu and opens the species manager dialog.
 * The static showDlg helper is also called by the per-species edit action, so both entry points
 * open the same dialog. The dialog is prefilled with a selected species when there is one.
 */
package evdator.feature.species;

import java.awt.EventQueue;
import java.util.Set;

import thunderheadeng.util.GroupedSequence;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.data.EvdatorData;
import evdator.feature.comps.IAppMenuItem;

public class EditSpeciesMgrOp extends AMerlinOp implements IAppMenuItem
{		
	private final UIHook uiHook;
	
	//-----------------------------------------------------------
	//            public static methods
	//-----------------------------------------------------------
	
	public static void showDlg(EvdatorApp app, EvdatorData md)
	{
		// The manager and dialog are built on the calling thread. Their setup and modal display
		// are deferred to the AWT event queue.
		SpeciesManager manager = new SpeciesManager(md, md.getComponentData(SpeciesData.GUID) );
		
		SpeciesMgrDlg dlg = new SpeciesMgrDlg(app.getMainFrame(), md.getUnitSystem() );
		
		EventQueue.invokeLater(() -> {			
			// The preselected species is whatever this set's iterator yields first. When no
			// Species is selected, null is passed and the dialog opens with nothing chosen.
			Set<Species> selected = md.selection.getSelected( Species.class);
			dlg.init(md, manager, selected.iterator().hasNext() ?
					selected.iterator().next()
					:
					null);
			
			dlg.doModal();
		});
	}
	
	//------------------------------------------------------
	//                 ctor
	//------------------------------------------------------
	
	public EditSpeciesMgrOp()
	{
		this.uiHook = new UIHook(this, Intl.intl("&Edit Species...,-,Edit species"), SpeciesData.ICON);
	}
	
	@Override
	public void run(EvdatorApp app, EvdatorData md)
	{
		showDlg(app, md);
	}

	@Override
	public void addMenuItems(GroupedSequence root)
	{
		// The item is placed in the "model" menu group at position 20.
		root.getNode( "model").add( 20, uiHook);
	}
	
}
