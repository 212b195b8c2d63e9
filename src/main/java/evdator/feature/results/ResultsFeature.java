/*
 * Assembles the results feature. create registers error reporters for the log, path and zone
 * result nodes, then bundles one ResultsDataComp with the tables, actions, ribbons, animators,
 * stream handler and other parts into a Feature. The log node reports a critical error when
 * hasErrors is true, and both leaf kinds report a moderate warning while they are flagged stale.
 */
package evdator.feature.results;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import evdator.EntryPointHelper;
import evdator.Intl;
import evdator.data.schematics.SimError;
import evdator.feature.Feature;
import evdator.gui.guiUtil;

public class ResultsFeature {
    /**
     * Resources are resolved through ResultsDataComp.class, which is in this class's package, so
     * the paths point into the same icons folder.
     */
    static final Icon icon_resultsFind = guiUtil.loadIconSvg(ResultsDataComp.class.getResource("icons/find.svg"), 16);
    static final Icon icon_resultsFilterEdit = guiUtil.loadIconSvg(ResultsDataComp.class.getResource("icons/filter-more.svg"), 16);
    static final Icon icon_resultsFilterClear = guiUtil.loadIconSvg(ResultsDataComp.class.getResource("icons/filter-cancel.svg"), 16);
    static final Icon icon_resultsFollow = guiUtil.loadIconSvg(ResultsDataComp.class.getResource("icons/filter-by-select.svg"), 16);
    static final Icon icon_resultsFollowTime = guiUtil.loadIconSvg(ResultsDataComp.class.getResource("icons/filter-by-time.svg"), 16);
    
    public static Feature create() {
        // This single instance is passed both as the Feature's data model and to EventHandler, so
        // both work with the same component.
        final ResultsDataComp dataComp = new ResultsDataComp();
        
        EntryPointHelper<DataNode.XLogData> xlogHelper = EntryPointHelper.helperEP(DataNode.XLogData.class);
        // Returns a fresh list on each call. It is empty when the log has no errors; otherwise it
        // holds one critical entry that lists the log node as the affected object.
        xlogHelper.getErrors = (vd, xLog) -> {
            List<SimError> errors = new ArrayList<>();
            
            if (xLog.hasErrors()) {
                String error = Intl.intl("Problems were encountered while running CONTAM.");
                String fix = Intl.intl("Inspect the .xlog file to determine the problem.");
                errors.add(new SimError(SimError.Level.CRITICAL, error, fix, List.of(xLog), SimError.Type.RESULTS));
            }
            
            return errors;
        };
        xlogHelper.register();
        
        EntryPointHelper<DataNode.VisLeaf> visleafHelper = EntryPointHelper.helperEP(DataNode.VisLeaf.class);
        // Both leaf types share staleErrors, and each passes its own isStale() flag alongside the
        // leaf.
        visleafHelper.getErrors = (evdatorData, visLeaf) -> staleErrors(visLeaf, visLeaf.isStale());
        visleafHelper.register();
        EntryPointHelper<DataNode.ZoneVisLeaf> zoneVisleafHelper = EntryPointHelper.helperEP(DataNode.ZoneVisLeaf.class);
        zoneVisleafHelper.getErrors = (evdatorData, zoneVisLeaf) -> staleErrors(zoneVisLeaf, zoneVisLeaf.isStale());
        zoneVisleafHelper.register();
        
        return new Feature(
                dataComp,
                new ResultsModelChangeObserver(),
                new PathSelectionResultsTable(),
                new ZoneSelectionResultsTable(),
                new ResultsSceneItem(),
                new OpenFileAction(),
                new ToggleVectorAction(),
                new ShowResultsAction(),
                new SelectionRibbon(),
                new ZoneSelectionRibbon(),
                new ResultsOISHandler(),
                new EventHandler(dataComp),
                new DataNodeAnimator(),
                new ZoneDataNodeAnimator(),
                new ResultsItemStatusInfoProvider()
        );
    }

    /**
     * Yields an empty list for a fresh leaf and exactly one moderate-level entry naming the leaf
     * when stale is true.
     */
    private static List<SimError> staleErrors(DataNode leaf, boolean stale) {
        List<SimError> errors = new ArrayList<>();
        
        if (stale) {
            String error = Intl.intl("Results may be out of date due to changes in the Evdator model.");
            String fix = Intl.intl("Run the simulation again to update the results.");
            errors.add(new SimError(SimError.Level.MODERATE, error, fix, List.of(leaf), SimError.Type.RESULTS));
        }
        
        return errors;
    }
}
