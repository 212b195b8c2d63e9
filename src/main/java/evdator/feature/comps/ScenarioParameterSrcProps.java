/*
 * Exposes a fixed set of scenario parameters and reads each one's list of values from the flat
 * property object that the given DefaultFlatDataModel holds in the passed EvdatorData.
 */
package evdator.feature.comps;

import java.util.Collection;
import java.util.List;

import thunderheadeng.util.TypedProp;

import evdator.data.AFlatModelData;
import evdator.data.EvdatorData;

public class ScenarioParameterSrcProps<TData extends AFlatModelData> implements IScenarioParameterSrc {
    DefaultFlatDataModel<TData> d_dm;
    private final Collection<TypedProp> d_params;

    public ScenarioParameterSrcProps(DefaultFlatDataModel<TData> data, Collection<TypedProp> params) {
        d_dm = data;
        d_params = params;
    }

    @Override
    public Collection<TypedProp> getParameters() {
        // Returns the collection given to the constructor, not a copy.
        return d_params;
    }

    @Override
    public <T> List<T> getParameterValues(EvdatorData vd, TypedProp<List<T>> param) {
        return d_dm.getProps(vd).get(param);
    }
}
