/*
 * Keeps the results tree in the model data under one GUID and tells the application how to show
 * its nodes. init installs an empty ResultsRoot, reset clears that same root, loadFrom copies a
 * source model's root into the destination's existing root, and addTreeRoots places it among the
 * tree roots. registerEntryPointData registers each node type with an icon and a localized label,
 * and gives the simulation and path data group roots a font rule.
 */
package evdator.feature.results;

import java.awt.Font;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.UIManager;

import thunderheadeng.util.GroupedSequence;

import evdator.EntryPoint;
import evdator.EntryPointHelper;
import evdator.Intl;
import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.feature.CompositeFeatureGuid;
import evdator.feature.comps.IDataModel;
import evdator.feature.results.DataNode.MergedData;
import evdator.feature.results.DataNode.ResultsRoot;
import evdator.feature.results.DataNode.SimulationRoot;
import evdator.feature.results.DataNode.TextData;
import evdator.feature.results.DataNode.VisLeaf;
import evdator.feature.results.DataNode.VisRoot;
import evdator.feature.results.DataNode.XLogData;
import evdator.feature.results.DataNode.ZoneVisLeaf;
import evdator.feature.results.DataNode.ZoneVisRoot;
import evdator.gui.guiUtil;

public class ResultsDataComp implements IDataModel {
    /**
     * Each icon is loaded once, when the class initializes, from an SVG resource resolved relative
     * to this class's package and rendered at 16 pixels.
     */
    static final Icon icon_wind              = guiUtil.loadIconSvg(ResultsDataComp.class.getResource("icons/wind.svg"), 16);
    static final Icon icon_vectorBezier2     = guiUtil.loadIconSvg(ResultsDataComp.class.getResource("icons/vector-bezier-2.svg"), 16);
    static final Icon icon_chartInfographic  = guiUtil.loadIconSvg(ResultsDataComp.class.getResource("icons/chart-infographic.svg"), 16);
    static final Icon icon_fileAnalytics     = guiUtil.loadIconSvg(ResultsDataComp.class.getResource("icons/file-analytics.svg"), 16);
    static final Icon icon_fileText     = guiUtil.loadIconSvg(ResultsDataComp.class.getResource("icons/file-text.svg"), 16);
    
    /**
     * Key for the results component data; its type arguments tie the stored value to ResultsRoot,
     * so getComponentData(GUID) returns a ResultsRoot without a cast.
     */
    public static final CompositeFeatureGuid<DataNode.ResultsRoot, DataNode> GUID = new CompositeFeatureGuid<>("results.data", ResultsRoot.class, DataNode.class);
    
    /**
     * Index passed to GroupedSequence.add in addTreeRoots to place the results root.
     */
    static final int SEQ_IX = 103;
    
    @Override
    public void init(EvdatorData md) {
        md.setComponentData(GUID, new DataNode.ResultsRoot());
    }

    @Override
    public void reset(EvdatorData md) {
        // Clears the existing root rather than installing a new one, so the GUID keeps mapping to
        // the same object.
        md.getComponentData(GUID).clear();
    }
    
    @Override
    public void loadFrom(EvdatorData src, EvdatorData dest) {
        final ResultsRoot srcComp = src.getComponentData(GUID);
        final ResultsRoot destComp = dest.getComponentData(GUID);
        
        // The destination root is updated in place, and replaceInSel is then given the source and
        // destination roots so the selection refers to the destination one; the assert checks that
        // the GUID still maps to destComp.
        destComp.restoreFrom(srcComp);
        dest.replaceInSel(srcComp, destComp);
        
        assert (destComp == dest.getComponentData(GUID));
    }
    
    @Override
    public void addTreeRoots(EvdatorData md, GroupedSequence roots) {
        roots.add(SEQ_IX, md.getComponentData(GUID));
    }

    @Override
    public void registerEntryPointData() {
        EntryPointHelper.groupEP(GUID, ResultsRoot.class, ResultsRoot.PROP_TYPES, icon_chartInfographic, Intl.intl("Results")).register();
        
        EntryPointHelper.objectEP(GUID, MergedData.class, MergedData.PROP_TYPES, icon_fileAnalytics, Intl.intl("Results - Merged Data")).register();
        
        EntryPointHelper<SimulationRoot> simRootEp = EntryPointHelper.groupEP(GUID, SimulationRoot.class, SimulationRoot.PROP_TYPES, null, Intl.intl("Results - Simulation"));
        // Assigned before register() so the entry point is registered with the font rule in place.
        simRootEp.getBaseFont = getRootBaseFont();
        simRootEp.register();
        
        EntryPointHelper.objectEP(GUID, XLogData.class, XLogData.PROP_TYPES, icon_fileText, Intl.intl("Results - Log Data")).register();
        EntryPointHelper.objectEP(GUID, TextData.class, TextData.PROP_TYPES, icon_fileText, Intl.intl("Results - Raw Data")).register();
        
        EntryPointHelper<VisRoot> visRootEp = EntryPointHelper.groupEP(GUID, VisRoot.class, VisRoot.PROP_TYPES, null, Intl.intl("Results - Path Data Group"));
        visRootEp.getBaseFont = getRootBaseFont();
        visRootEp.register();
        EntryPointHelper.objectEP(GUID, VisLeaf.class, VisLeaf.PROP_TYPES, null, Intl.intl("Results - Path Data")).register();
        
        // The zone data group root is registered without getRootBaseFont, so it does not get the
        // bold-italic rule.
        EntryPointHelper.groupEP(GUID, ZoneVisRoot.class, ZoneVisRoot.PROP_TYPES, null, Intl.intl("Results - Zone Data Group")).register();
        EntryPointHelper.objectEP(GUID, ZoneVisLeaf.class, ZoneVisLeaf.PROP_TYPES, null, Intl.intl("Results - Zone Data")).register();
    }
    
    /**
     * Try to get a base font for a root, but make it bold italic if any of its children are visualized.
     */
    private static <T extends Composite<?>> EntryPoint.Getter<T, Font> getRootBaseFont() {
        return (md, node) -> {
            // The font is read from UIManager on each call, so it follows the current look and
            // feel. With two VisLeaf nodes where one is visible, anyMatch is true and the
            // bold-italic variant is returned.
            final Font plain = UIManager.getFont("Tree.font");
            
            final Collection<VisLeaf> visLeafNodes = node.flatten(VisLeaf.class);
            if (visLeafNodes.stream().anyMatch(VisLeaf::isVisible)) {
                return plain.deriveFont(Font.BOLD | Font.ITALIC);
            }
            else {
                return plain;
            }
        };
    }
}
