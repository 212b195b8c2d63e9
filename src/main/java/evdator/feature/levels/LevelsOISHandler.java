/*
 * Migrates data read from streams older than update 204. Each floor first has its composites
 * replaced by fresh GeomComposites. Its composite tree is then walked recursively, and AHS points,
 * flow elements, flow paths and wind profiles are stripped out. Every removed object is appended
 * under key 204 in the change tracker so the removals show up in the change report.
 */
package evdator.feature.levels;

import java.util.ArrayList;
import java.util.Collection;

import thunderheadeng.util.WarningReport;

import evdator.data.GeomComposite;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.feature.ahs.AHSPoint;
import evdator.feature.flowpaths.FlowElement;
import evdator.feature.flowpaths.FlowPath;
import evdator.feature.windprofiles.WindProfile;
import evdator.io.IInputStreamFeatureHandler;
import evdator.io.EvdatorOIS;

/**
 * Input stream update 204. Replaces the GeomComposites on each floor and removes stranded objects
 * (AHSPoints, FlowElements, FlowPaths and WindProfiles), recording them as changes.
 */
public class LevelsOISHandler implements IInputStreamFeatureHandler {

    @Override
    public boolean applyVersionUpdates(int updateVer, int streamVer, EvdatorOIS.DecisionMaker responseHandler,
            EvdatorOIS.ChangeTracker changes, WarningReport warns, EvdatorData vd) {
        // Runs only for update step 204 and only when the stream predates it. For example,
        // streamVer 203 proceeds, while 204 or later returns false at once.
        if (!(updateVer == 204 && streamVer < 204))
            return false;

        Collection<IMerlinObj> removedObjs = new ArrayList<>();
        for (Floor floor : vd.floors.flatten(Floor.class)) {
            // Replace the floor's composites with new GeomComposites.
            EvdatorOIS.findAndReplaceComposites(floor, name -> new GeomComposite<>(name));

            // Remove stranded objects, collecting them for the change report.
            markAndRemoveStrandedObjs(floor, removedObjs);
        }
        // putIfAbsent keeps any list already stored under 204. The removed objects are appended to
        // it rather than replacing earlier entries.
        changes.changeObjs.putIfAbsent(204, new ArrayList<>());
        changes.changeObjs.get(204).addAll(removedObjs);
        // Returns false on both the skipped path and the migrated path.
        return false;
    }

    private static boolean isStrandedObj(IMerlinObj child) {
        return child instanceof AHSPoint || child instanceof FlowElement || child instanceof FlowPath
                || child instanceof WindProfile;
    }

    private static void markAndRemoveStrandedObjs(GeomComposite root, Collection<IMerlinObj> markedObjs) {
        // Removals are gathered first and applied after the loop, so the member collection is not
        // modified while it is being iterated.
        Collection<IMerlinObj> toRemove = new ArrayList<>();

        Collection<IMerlinObj> children = root.getMembers();
        for (var child : children) {
            // Nested composites are searched recursively but are never removed themselves; only
            // their stranded members are.
            if (child instanceof GeomComposite c)
                markAndRemoveStrandedObjs(c, markedObjs);
            else if (isStrandedObj(child)) {
                markedObjs.add(child);
                toRemove.add(child);
            }
        }

        root.removeAll(toRemove);
    }
}
