/*
 * Upgrades results data read from an older stream. At update step 207, for streams written before
 * it, each path leaf under each VisRoot is linked to the flow path with the same name among the
 * objects changed at step 206. It returns false in every case.
 */
package evdator.feature.results;

import java.util.Map;
import java.util.stream.Collectors;

import thunderheadeng.util.WarningReport;

import evdator.data.EvdatorData;
import evdator.feature.flowpaths.FlowPath;
import evdator.io.IInputStreamFeatureHandler;
import evdator.io.EvdatorOIS;

public class ResultsOISHandler implements IInputStreamFeatureHandler {

    @Override
    public boolean applyVersionUpdates(int updateVer, int streamVer, EvdatorOIS.DecisionMaker responseHandler, EvdatorOIS.ChangeTracker changes, WarningReport warns, EvdatorData vd) {
        DataNode.ResultsRoot resRoot = vd.getComponentData(ResultsDataComp.GUID);
        
        if (updateVer == 207 && (streamVer < 207)) {
            // toMap keys the paths by name. When two paths share a name, the merge function keeps
            // the first, so the duplicates don't throw and the later paths are never linked.
            Map<String,FlowPath> paths = changes.changeObjs.get(206).stream()
                    .filter(element -> element instanceof FlowPath)
                    .map(elem -> (FlowPath) elem)
                    .collect(Collectors.toMap(path -> path.getName(), path -> path, (p1,p2) -> p1));
            
            for (DataNode.VisRoot visRoot : resRoot.flatten(DataNode.VisRoot.class)) {
                for (DataNode.VisLeaf leaf : visRoot.flatten(DataNode.VisLeaf.class)) {
                    if (paths.containsKey(leaf.getName())) {
                        visRoot.addLeaf(paths.get(leaf.getName()), leaf);
                    }
                }
            }
        }
        
        return false;
    }
    
}
