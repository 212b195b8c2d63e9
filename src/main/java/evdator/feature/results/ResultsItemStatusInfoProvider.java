package evdator.feature.results;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import evdator.data.IMerlinObj;
import evdator.data.NamedMerlinObj;
import evdator.data.EvdatorData;
import evdator.feature.comps.ItemStatusInfoProvider;
import evdator.feature.props.DisplayProp;

class ResultsItemStatusInfoProvider implements ItemStatusInfoProvider {

    @Override
    public Map<Object, String> getInfo(EvdatorData data, Collection<IMerlinObj> objs) {
        DataNode.ResultsRoot results = data.getComponentData(ResultsDataComp.GUID);
        
        final Collection<DisplayProp<?>> testProps = List.of(DataNode.VisLeaf.FLOW0, DataNode.ZoneVisLeaf.TEMPERATURE);
        
        
        // Each selected object maps to itself if it already carries results props, otherwise to
        // the leaves for its flow path, or else for its zone; an object that is neither drops out.
        Collection<IMerlinObj> mappedObjs = objs.stream()
                .map(obj -> {
                    // is the original object actually a results object?
                    boolean hasResultsData = testProps.stream()
                            .anyMatch(testProp -> obj.getWithDetails(testProp).isSupported());
                    if (hasResultsData) {
                        return List.of(obj);
                    }
                    
                    // otw try to map it to things that could contain results
                    
                    // try flowpath -> viz leaf
                    Collection<DataNode.VisLeaf> fpInput = results.getLeavesForFlowpath(obj);
                    if (!fpInput.isEmpty()) {
                        return fpInput;
                    }
                    
                    // try zone -> zone viz leaf
                    Collection<DataNode.ZoneVisLeaf> zoneInput = results.getLeavesForZone(obj);
                    if (!zoneInput.isEmpty()) {
                        return zoneInput;
                    }
                    
                    return Collections.<IMerlinObj>emptyList();
                })
                .flatMap(coll -> coll.stream())
                .filter(obj -> obj != null) // safe-check to avoid batch failure for any bad objs
                .map(obj -> (IMerlinObj) obj)
                .collect(Collectors.toList());
        
        // Only objects associated with the results tree are considered below; selected
        // objects that don't map to the results tree are left out.
        String name = ItemStatusInfoProvider.getPropValue(NamedMerlinObj.NAME, mappedObjs);
        String rslt = ItemStatusInfoProvider.getMulti(List.of(
                DataNode.VisLeaf.DP,
                DataNode.VisLeaf.FLOW0,
                DataNode.VisLeaf.FLOW1,
                DataNode.ZoneVisLeaf.TEMPERATURE,
                DataNode.ZoneVisLeaf.PRESSURE,
                DataNode.ZoneVisLeaf.DENSITY
        ), mappedObjs);
        
        return Map.of(
                NAME, name,
                RESULTS, rslt
        );
    }
    
}
