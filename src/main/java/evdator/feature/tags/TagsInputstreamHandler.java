/*
 * Upgrades loaded data to update 211 and registers the old tag class for version 210 streams. For
 * a stream older than 211 it first replaces the tag component data with a new TagsRoot. It then
 * keeps one Tag per lowercase name among the objects changed at 210 and adds those to the root.
 * Finally it repoints each flow path's tags to the kept instances, so case variants of a name
 * collapse into one tag.
 */
package evdator.feature.tags;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import thunderheadeng.io.LegacyDictionary;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.WarningReport;

import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.flowpaths.FlowPath;
import evdator.io.IInputStreamFeatureHandler;
import evdator.io.EvdatorOIS;

public class TagsInputstreamHandler implements IInputStreamFeatureHandler {

    @Override
    public boolean applyVersionUpdates(int updateVersion, int streamVersion, EvdatorOIS.DecisionMaker responseHandler, EvdatorOIS.ChangeTracker changes, WarningReport warns, EvdatorData vd) {
        switch(updateVersion) {
            case 211:
                if(streamVersion < 211) {
                    vd.setComponentData(TagFeature.GUID, new TagsRoot());
                    TagsRoot tagRoot = vd.getComponentData(TagFeature.GUID);
                    
                    // Both loops below walk this same collection of objects recorded as changed at
                    // update 210.
                    Collection<IMerlinObj> updatedObjs = changes.changeObjs.get(210);
                    
                    Map<String, Tag> tagRedirectMap = new HashMap<>();
                    for(IMerlinObj elem : updatedObjs) {
                        if(elem instanceof Tag) {
                            Tag tag = (Tag)elem;
                            String tagAsStr = tag.getName().toLowerCase();
                            // The first occurrence wins. For example, tags named "Exit" and then
                            // "exit" both map to the key "exit", which holds the "Exit" object.
                            if(!tagRedirectMap.containsKey(tagAsStr)) {
                                tagRedirectMap.put(tagAsStr, tag);
                            }
                        }
                    }
                    
                    tagRoot.addAll(tagRedirectMap.values());
                    
                    for(IMerlinObj elem : updatedObjs) {
                        if(elem instanceof FlowPath) {
                            FlowPath fp = (FlowPath)elem;

                            Set<Tag> assignedTags = fp.getTags();
                            if(assignedTags.isEmpty()) {
                                continue;//optimization for when flow path is large but has no tags.
                            }

                            // An identity set adds each kept tag once. A path that carried both
                            // "Exit" and "exit" ends up with a single tag.
                            Set<Tag> mergedTags = new LinkedIdentityHashSet<>();
                            for(Tag unmergedTag : assignedTags) {
                                Tag mergedTag = tagRedirectMap.get(unmergedTag.getName().toLowerCase());
                                mergedTags.add(mergedTag);
                            }
                            fp.setTags(mergedTags);
                        }
                    }
                }
                break;
        }
        // Returns false for every update version.
        return false;
    }

    @Override
    public void registerLegacyClass(LegacyDictionary dict) {
        // Registers the legacy v208 Tag class under the current Tag class name for stream version
        // 210.
        dict.addLegClass(210, "evdator.feature.tags.Tag", evdator.legacy.v208.Tag.class);
    }
    
}
