/*
 * Assembles the simulation-parameters feature from four parts. These are a data model keyed by
 * GUID that creates SimParamsProps on demand, the legacy stream handler, a menu entry added at
 * position 0 of the simulation node, and the project writer. The writer shares the same data model
 * instance.
 */
package evdator.feature.simparams;

import evdator.feature.Feature;
import evdator.feature.FeatureGuid;
import evdator.feature.comps.DefaultFlatDataModel;
import evdator.feature.comps.IAppMenuItem;

public class SimParamsFeature {
	public static final FeatureGuid<SimParamsProps> GUID = new FeatureGuid<>("SimParams.data", SimParamsProps.class);
	
	public static Feature create() {
		DefaultFlatDataModel<SimParamsProps> dataModel = new DefaultFlatDataModel<>(GUID, SimParamsProps::new);
		SimParamsOISHandler oisHandler = new SimParamsOISHandler();
		IAppMenuItem menuItem = root -> {
			root.getNode("simulation").add(EditSimParamsAction.class.getName(), 0, EditSimParamsAction.UI_HOOK.getMenuItem());
		};
		return new Feature(
				menuItem,
				dataModel,
				oisHandler,
				new PrjDataWriterSimParamsComp(dataModel)
		);
	}
}
