package evdator.feature.species;

import thunderheadeng.util.WarningReport;

import evdator.data.EvdatorData;
import evdator.io.IInputStreamFeatureHandler;
import evdator.io.EvdatorOIS;

/**
 * Handles old scenarios by throwing out their species and replacing them with a new species root.
 */
public class SpeciesOISHandler implements IInputStreamFeatureHandler
{
	@Override
	public boolean applyVersionUpdates(int updateVer, int streamVer, EvdatorOIS.DecisionMaker responseHandler,
	   EvdatorOIS.ChangeTracker changes, WarningReport warns, EvdatorData vd)
	{
      // Runs only for the 212 update step on streams written before 212; the old species are
      // discarded rather than converted.
      if (updateVer == 212 && streamVer < 212)
      {
         vd.setComponentData(SpeciesData.GUID, new SpeciesRoot());
         // Reports that this handler changed the data.
         return true;
      }
      return false;
	}
}
