/*
 * Upgrades AHS point data read from older saved streams, one step per target version. Version 204
 * turns composites under the AHS root into AHSNode groups. Version 205 puts back the AHS points
 * that the 204 step recorded in the change tracker. Version 213 gives every AHS point the default
 * simple air handling system.
 */
package evdator.feature.ahs;

import thunderheadeng.util.WarningReport;

import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.ahssimple.SimpleAHS;
import evdator.feature.ahssimple.SimpleAHSFeature;
import evdator.feature.ahssimple.SimpleAHSRoot;
import evdator.io.IInputStreamFeatureHandler;
import evdator.io.EvdatorOIS;

public class AHSPointOISHandler
    implements IInputStreamFeatureHandler
{
    /* Version Updates
     * - 204: replace composites with AHS nodes
     * - 205: re-add AHS points collected during the 204 update
     * - 213: assign the default air handling system to every AHS point
     * ********************************************************************************************/
    @Override
    public boolean applyVersionUpdates(int updateVersion, int streamVersion,
            EvdatorOIS.DecisionMaker responseHandler,
            EvdatorOIS.ChangeTracker changes,
            WarningReport warns, EvdatorData vd)
    {
        AHSRoot root = vd.getComponentData(AHSFeature.GUID);
        
        if(updateVersion == 204 && streamVersion < 204)
        {            
            // Each composite found is rebuilt as a named AHSNode through the supplied factory.
            EvdatorOIS.findAndReplaceComposites(root, (name) -> new AHSRoot.AHSNode(name));
        }

        if(updateVersion == 205 && streamVersion < 205)
        {
            // Depends on the 204 step having recorded changed objects under key 204. Other objects
            // recorded there are skipped, and only AHSPoint instances are re-added to the root.
            if(changes.changeObjs.containsKey(204))
                for(IMerlinObj obj : changes.changeObjs.get(204))
                {
                    if(obj instanceof AHSPoint)
                        root.add(obj);
                }
        }
        
        if(updateVersion == 213 && streamVersion < 213)
        {
            SimpleAHSRoot ahsRoot = vd.getComponentData(SimpleAHSFeature.GUID);
            final SimpleAHS defaultAHS = ahsRoot.getDefault();
            AHSRoot ahsPointRoot = vd.getComponentData(AHSFeature.GUID);
            // flatten reaches points nested in groups, so every point gets the same default, which
            // may be null if the SimpleAHS root has none.
            for(AHSPoint point : ahsPointRoot.flatten(AHSPoint.class))
                point.setAHS(defaultAHS);
            // Only this step reports true. Steps 204 and 205 fall through and return false.
            return true;            
        }

        return false;
    }
}
