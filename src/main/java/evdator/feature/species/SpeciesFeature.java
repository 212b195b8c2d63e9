/*
 * Assembles the species feature from its data model, stream handler, project writer, the two edit
 * actions, a selection ribbon and a paste handler.
 */
package evdator.feature.species;

import evdator.actions.copypaste.DefaultPasteHandler;
import evdator.actions.copypaste.PasteHandler;
import evdator.feature.Feature;
import evdator.feature.comps.ISelectionRibbon;

public class SpeciesFeature
{
	public static Feature create()
	{
		SpeciesData speciesData = new SpeciesData();
		
		SpeciesOISHandler speciesOIS = new SpeciesOISHandler();
		
		SpeciesPrjDataWriter speciesDataWriter = new SpeciesPrjDataWriter();
		
		EditSpeciesOp editSpeciesOp = new EditSpeciesOp();
		
		EditSpeciesMgrOp editSpeciesMgrOp = new EditSpeciesMgrOp();
		
		// The ribbon reuses the edit action's hook, so its button follows that action's enabled
		// state and behaviour.
		ISelectionRibbon speciesRibbon = ISelectionRibbon.newDefaultSelectionRibbon( Species.class, editSpeciesOp.uiHook);
		
		// Pasted species go under SpeciesRoot.
		PasteHandler speciesPasteHandler = new DefaultPasteHandler( SpeciesRoot.class);
		
		return new Feature( 
				speciesData,
				speciesOIS,
				speciesDataWriter,
				editSpeciesOp,
				editSpeciesMgrOp,
				speciesRibbon,
				speciesPasteHandler);
	}
}
