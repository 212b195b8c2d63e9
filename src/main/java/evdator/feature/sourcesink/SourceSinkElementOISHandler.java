package evdator.feature.sourcesink;

import thunderheadeng.util.WarningReport;

import evdator.data.EvdatorData;
import evdator.io.IInputStreamFeatureHandler;
import evdator.io.EvdatorOIS;

public class SourceSinkElementOISHandler implements IInputStreamFeatureHandler {
	/**
	 * Adds an empty source/sink element root when reading streams older than version 212.
	 */
	@Override
	public boolean applyVersionUpdates(int updateVer, int streamVer, EvdatorOIS.DecisionMaker responseHandler,
			EvdatorOIS.ChangeTracker changes, WarningReport warns, EvdatorData vd) {

		switch (updateVer) {
		// Applies to update step 212 only; streams already at 212 or later carry the root and are
		// left unchanged.
		case 212:
			if (streamVer < 212) {	// if the data we created doesn't exist in the stream
				vd.setComponentData(SourceSinkElementData.GUID, new SourceSinkElementRoot());
				// Returning true reports that an update was applied; all other cases return false.
				return true;	// we needed to apply an update
			}
		}
		return false;
	}

}
