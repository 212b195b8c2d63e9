/*
 * Manages one flat property object stored in EvdatorData under a feature key. init stores a fresh
 * object from the supplier and resets it. loadFrom keeps the destination's object, resets it,
 * merges the source values into it with updates paused, and stores it back.
 */
package evdator.feature.comps;

import java.util.function.Supplier;

import evdator.data.AFlatModelData;
import evdator.data.EvdatorData;
import evdator.feature.FeatureGuid;

/**
 * <h1>Purpose: </h1>
 * Simple reusable data model for {@link AFlatModelData} implementations.
 */
public final class DefaultFlatDataModel<TData extends AFlatModelData> implements IDataModel {
    private final FeatureGuid<TData> d_guid;
    private final Supplier<TData> d_createComponentData;

    public DefaultFlatDataModel(FeatureGuid<TData> guid, Supplier<TData> createComponentData) {
        d_guid = guid;
        d_createComponentData = createComponentData;
    }

    public TData getProps(EvdatorData vd) {
        return (TData) vd.getComponentData(d_guid);
    }

    @Override
    public void init(EvdatorData vd) {
        vd.setComponentData(d_guid, d_createComponentData.get());
        reset(vd);
    }

    @Override
    public void reset(EvdatorData vd) {
        TData props = getProps(vd);
        props.reset();
    }

    @Override
    public void loadFrom(EvdatorData src, EvdatorData dest) {
        TData srcProps = getProps(src);
        TData destProps = getProps(dest);
        destProps.pauseUpdates();

        // Clear everything and then merge in the source values.

        reset(dest);

        boolean merged = destProps.merge(srcProps);

        // A failed merge trips this only when assertions are on; the object is stored and updates
        // are resumed either way.
        assert merged;

        dest.setComponentData(d_guid, destProps);

        destProps.resumeUpdates();
    }
}
