/*
 * Upgrades simulation parameters read from older streams. Only the version-214 update step, and
 * only for streams older than 214, acts. It replaces the legacy RestorableProperties stored under
 * the feature id with a SimParamsProps holding each registered property the legacy data defines,
 * then returns true. Every other case returns false.
 */
package evdator.feature.simparams;

import thunderheadeng.util.TypedProp;
import thunderheadeng.util.WarningReport;

import evdator.data.EvdatorData;
import evdator.io.IInputStreamFeatureHandler;
import evdator.io.EvdatorOIS;
import evdator.legacy.v214.data.RestorableProperties;

public class SimParamsOISHandler implements IInputStreamFeatureHandler {
	@Override
	public boolean applyVersionUpdates(int updateVer, int streamVer, EvdatorOIS.DecisionMaker responseHandler,
			EvdatorOIS.ChangeTracker changes, WarningReport warns, EvdatorData vd) {

		if (updateVer == 214 && streamVer < 214) {
			RestorableProperties legacyData = (RestorableProperties) vd.getComponentData(SimParamsFeature.GUID.id);
			SimParamsProps data = new SimParamsProps();
			for (TypedProp prop : SimParamsProps.PROP_TYPES.props()) {
				// Properties the legacy data does not define are left unset in the new record.
				if (legacyData.isDefined(prop)) {
					data.set(prop, legacyData.get(prop));
				}
			}
			vd.setComponentData(SimParamsFeature.GUID, data);
			return true;
		}
		
		return false;
	}
}
