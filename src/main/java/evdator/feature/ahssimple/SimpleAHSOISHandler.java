/*
 * Upgrades a loaded stream for the update step numbered 212: when the stream predates that step,
 * it installs an empty SimpleAHSRoot under the SimpleAHS feature key and returns true to report
 * the change.
 */
package evdator.feature.ahssimple;

import thunderheadeng.util.WarningReport;

import evdator.data.EvdatorData;
import evdator.io.IInputStreamFeatureHandler;
import evdator.io.EvdatorOIS;

public class SimpleAHSOISHandler implements IInputStreamFeatureHandler {
    @Override
    public boolean applyVersionUpdates(int updateVer, int streamVer, EvdatorOIS.DecisionMaker responseHandler, EvdatorOIS.ChangeTracker changes, WarningReport warns, EvdatorData vd) {

        if (updateVer != 212)
            return false;

        if (streamVer < 212) {

            // Streams older than version 212 carry no SimpleAHS data, so start with a fresh root.

            vd.setComponentData(SimpleAHSFeature.GUID, new SimpleAHSRoot());
            return true;
        }

        // Streams at 212 or newer keep their stored root untouched, and so do all other update
        // steps.
        return false;
    }
}
