package evdator.feature.comps;

import java.util.Map;

import thunderheadeng.util.TypedProp;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.io.contamx.PrjData;

/**
 * A feature component that writes the feature's part of the simulation input.
 */
public interface IPrjDataWriter
{
    /** When a writer runs, relative to the others. */
    enum Order
    {
        /**
         * For writers whose records later writers look up.
         */
        BEFORE_NORMAL,
        NORMAL,
        AFTER_NORMAL
    }

    /**
     * Writers whose records others look up, as the levels writer does, return BEFORE_NORMAL to run
     * first.
     */
    Order getOrder();

    /** Adds the feature's records for one scenario (parameter values by prop) to the data. */
    void addPrjData(EvdatorApp app, EvdatorData vd, Map<TypedProp, Object> scenario, PrjData prjData);
}
