/*
 * Adjusts flow element data while a saved model is read from a stream. applyAlwaysFirstUpdates
 * makes every flow path refer to an element held in the element root. applyVersionUpdates runs
 * stepwise upgrades that communicate through changeTracker: step 204 replaces composite nodes,
 * step 205 re-adds objects tracked under key 204, and step 206 records every flow path under key
 * 206. registerLegacyClass, isResolveObject and getResolveObject map legacy
 * FlowElementRoot.Default objects to their resolveAs value.
 */
package evdator.feature.flowpaths;

import java.util.ArrayList;
import java.util.Collection;

import thunderheadeng.io.LegacyDictionary;
import thunderheadeng.util.WarningReport;

import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.io.IInputStreamFeatureHandler;
import evdator.io.EvdatorIO;
import evdator.io.EvdatorOIS;

public class FlowElementOISHandler implements IInputStreamFeatureHandler {
    @Override
    public boolean applyAlwaysFirstUpdates(EvdatorOIS.DecisionMaker responseHandler, WarningReport warns, EvdatorData vd) {
        FlowPathRoot flowPathRoot = vd.getComponentData(FlowPathsFeature.GUID);
        FlowElementRoot flowElementRoot = vd.getComponentData(FlowElementData.GUID);

        Collection<FlowPath> flowPathDeepMembers = flowPathRoot.flatten(FlowPath.class);
        Collection<FlowElement> flowElementDeepMembers = flowElementRoot.flatten(FlowElement.class);
        boolean modified = false;
        for (FlowPath flowPath : flowPathDeepMembers) {
//			Check whether the path's flow element is already in the flow element root
            FlowElement currentFlowElement = flowPath.getFlowElement();
            FlowElement foundFlowElement = flowElementDeepMembers.stream()
                    .filter(currentFlowElement::equals)
                    .findFirst()
                    .orElse(null);
            // An exact match means the path already refers to a root member.
            if (foundFlowElement != null) continue;

//			Check against surrogateEquals - use the first match if found
            FlowElement surrogateFlowElement = flowElementDeepMembers.stream()
                    .filter(currentFlowElement::surrogateEquals)
                    .findFirst()
                    .orElse(null);
            if (surrogateFlowElement != null) {
                flowPath.setFlowElement(surrogateFlowElement);
                modified = true;
                continue;
            }

//			If flow element not found add into flow element root
            flowElementRoot.add(currentFlowElement);
            modified = true;
        }

        return modified;
    }

    @Override
    public void registerLegacyClass(LegacyDictionary dict) {
        // Streams at VER_0202 that name the old nested class are read as the legacy class.
        dict.addLegClass(EvdatorIO.Version.VER_0202.num, "evdator.feature.flowpaths.FlowElementRoot$Default", evdator.legacy.v0201.feature.flowpaths.FlowElementRoot.Default.class);
    }

    @Override
    public boolean applyVersionUpdates(int updateVer, int streamVer, EvdatorOIS.DecisionMaker responseHandler,
                                       EvdatorOIS.ChangeTracker changeTracker, WarningReport warns, EvdatorData vd) {
        FlowElementRoot elementRoot = vd.getComponentData(FlowElementData.GUID);
        FlowPathRoot pathRoot = vd.getComponentData(FlowPathsFeature.GUID);

        // 204 -> 205: Change Composite Types
        if (updateVer == 204 && streamVer < 205) {
            EvdatorOIS.findAndReplaceComposites(elementRoot, FlowElementRoot.FlowElementNode::new);
            EvdatorOIS.findAndReplaceComposites(pathRoot, FlowPathRoot.FlowPathNode::new);
        } // end if

        // Re-add flow elements and paths tracked by the 204 update
        if (updateVer == 205 && streamVer < 205 && changeTracker.changeObjs.containsKey(204)) {
            // Tracked objects are put back into the root that matches their type; an object that
            // is neither type is skipped.
            for (IMerlinObj obj : changeTracker.changeObjs.get(204)) {
                if (obj instanceof FlowElement) elementRoot.add(obj);
                if (obj instanceof FlowPath) pathRoot.add(obj);
            } // end for
        } // end if

        // Track all flow paths for the 206 update
        if (updateVer == 206 && streamVer < 206) {
            // An existing list under key 206 is kept and appended to, not replaced.
            changeTracker.changeObjs.putIfAbsent(206, new ArrayList<>());
            changeTracker.changeObjs.get(206).addAll(pathRoot.flatten(FlowPath.class));
        } // end if

        // The result is false on every path, whatever the steps above changed.
        return false;
    }

    @Override
    public boolean isResolveObject(int vntsFileVersion, Object obj) {
        // Resolve legacy FlowElementRoot.Default objects from files older than VER_217
        return vntsFileVersion < EvdatorIO.Version.VER_217.num && obj instanceof evdator.legacy.v0201.feature.flowpaths.FlowElementRoot.Default;
    }

    @Override
    public Object getResolveObject(Object obj) {
        // The assert only fires when assertions are enabled; otherwise a non-legacy object is
        // returned unchanged.
        assert obj instanceof evdator.legacy.v0201.feature.flowpaths.FlowElementRoot.Default;
        if (obj instanceof evdator.legacy.v0201.feature.flowpaths.FlowElementRoot.Default) {
            return ((evdator.legacy.v0201.feature.flowpaths.FlowElementRoot.Default) obj).resolveAs;
        }
        return obj;
    }
}
