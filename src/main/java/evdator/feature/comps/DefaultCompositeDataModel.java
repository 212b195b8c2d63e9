/*
 * Adapts one composite root, stored in EvdatorData under a feature key, to the IDataModel steps.
 * init stores a root built by the supplier, and reset clears that root in place. loadFrom copies a
 * source root into the destination's existing root, and addTreeRoots places the root at a fixed
 * position in the tree sequence. Entry point helpers are collected as they are added and
 * registered together on registerEntryPointData.
 */
package evdator.feature.comps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Supplier;

import thunderheadeng.util.GroupedSequence;

import evdator.EntryPointHelper;
import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.CompositeFeatureGuid;

public final class DefaultCompositeDataModel<T extends Composite<V>, V extends IMerlinObj> implements IDataModel {
    private final CompositeFeatureGuid<T, V> d_guid;
    private final Supplier<T> d_data;
    private final int d_seqIx;
    private final Collection<EntryPointHelper<? extends IMerlinObj>> d_epHelpers;

    public DefaultCompositeDataModel(Supplier<T> data, CompositeFeatureGuid<T, V> guid, int seqIx) {
        d_data = data;
        d_guid = guid;
        d_seqIx = seqIx;
        d_epHelpers = new ArrayList<>();
    }

    /**
     * Returns the same helper, so callers can keep a typed reference while adding it.
     */
    public <E extends EntryPointHelper> E addEntryPoint(E epHelper) {
        d_epHelpers.add(epHelper);
        return epHelper;
    }

    @Override
    public void init(EvdatorData vd) {
        vd.setComponentData(d_guid, d_data.get());
    }

    @Override
    public void reset(EvdatorData vd) {
        vd.getComponentData(d_guid).clear();
    }

    @Override
    public void loadFrom(EvdatorData src, EvdatorData dest) {
        T srcData = (T) src.getComponentData(d_guid);
        T destData = (T) dest.getComponentData(d_guid);

        destData.restoreFrom(srcData);

        // The selection may still refer to the source root, so point it at the destination root.

        dest.replaceInSel(srcData, destData);

        // restoreFrom and replaceInSel must leave the destination's root instance in place.
        assert destData == dest.getComponentData(d_guid);
    }

    @Override
    public void addTreeRoots(EvdatorData vd, GroupedSequence roots) {
        roots.add(d_seqIx, vd.getComponentData(d_guid));
    }

    @Override
    public void registerEntryPointData() {
        d_epHelpers.forEach(helper -> helper.register());
    }
}
