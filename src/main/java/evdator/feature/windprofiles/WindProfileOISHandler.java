/*
 * Upgrades wind profile data while older input streams are read, and resolves outdated enum
 * values. Update 204 replaces composites found under the wind profile root with `WindProfileNode`
 * groups. Update 205 then re-adds every `WindProfile` recorded in the change tracker under key
 * 204, so it depends on the 204 step having recorded those objects. For files older than
 * `VER_209`, each `WindProfile.Types` value read from the stream is swapped for its `resolveAs`
 * value.
 */
package evdator.feature.windprofiles;

import thunderheadeng.util.WarningReport;

import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.io.IInputStreamFeatureHandler;
import evdator.io.EvdatorIO;
import evdator.io.EvdatorOIS;

public class WindProfileOISHandler implements IInputStreamFeatureHandler
{
    @Override
    public boolean applyVersionUpdates(  int updateVer, int streamVer,
                                        EvdatorOIS.DecisionMaker responseHandler, EvdatorOIS.ChangeTracker changes,
                                        WarningReport warns, EvdatorData vd )
    {
        final WindProfileRoot windRoot = vd.getComponentData(WindProfileFeature.GUID);

        // Each branch acts only when the requested update matches and the stream predates that
        // version. For example, a stream at 203 runs both the 204 and 205 steps.
        if( updateVer == 204 ) {
            // Replace old groups with wind profile composites
            if( streamVer < 204 ) {
                EvdatorOIS.findAndReplaceComposites(windRoot, name -> new WindProfileRoot.WindProfileNode(name));
            }
        }
        else if( updateVer == 205 ) {
            // Add the wind profiles collected during the 204 update back to the wind profile root
            if( streamVer < 205  &&  changes.changeObjs.containsKey(204) ) {
                // Tracked objects that are not `WindProfile` instances are skipped.
                for( IMerlinObj obj: changes.changeObjs.get(204) ) {
                    if( obj instanceof WindProfile ) {
                        windRoot.add(obj);
                    }
                }
            }
        }
        else if( updateVer == 218 ) {
            if( streamVer < 218 ) {
                System.out.println("ZOOM");
            }
        }
        // Returns false on every path.
        return false;
    }

    @Override
    public boolean isResolveObject(int vntsFileVersion, final Object obj) {
        // Resolution is requested only for `Types` values coming from files older than `VER_209`.
        final boolean updateWpTypesEnum = vntsFileVersion < EvdatorIO.Version.VER_209.num  &&  WindProfile.Types.class.isInstance(obj);
        return updateWpTypesEnum;
    }

    @Override
    public Object getResolveObject(Object obj) {
        // A `Types` value maps to its `resolveAs` value. Any other object is returned as is.
        if( obj instanceof WindProfile.Types ) {
            final WindProfile.Types lwpt = (WindProfile.Types) obj;
            return lwpt.resolveAs;
        }
        return obj;
    }
}
