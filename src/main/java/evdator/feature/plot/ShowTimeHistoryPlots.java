/*
 * Defines six fixed time-history plot entries, one per plot mode that needs no species, each held
 * as a shared static instance. Every instance builds two ShowTimeHistoryPlotOp hooks from the same
 * mode description. The menu hook is also used by the toolbar and the keyboard shortcut and opens
 * an empty plot, while the context hook seeds the plot with the selection. update only toggles the
 * context hook: it is enabled when the selection matches the instance's classes and results exist.
 */
package evdator.feature.plot;

import javax.swing.Icon;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Events;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.Shortcut;
import evdator.actions.ShortcutInfo;
import evdator.actions.UIHook;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.comps.IAppMenuItem;
import evdator.feature.comps.IContextMenuItem;
import evdator.feature.comps.IHotkey;
import evdator.feature.flowpaths.FlowPath;
import evdator.feature.results.DataNode;
import evdator.feature.results.ResultsDataComp;

/**
 * Built-in time-history plots: primary and secondary flow rates, differential pressures,
 * and zone temperatures, pressures and densities.
 * <p> Each instance provides an entry in the results menu, an entry in the results context menu,
 * a plot action for the plot toolbar drop-down and a keyboard shortcut.
 * @see ShowContaminantTimeHistoryPlots
 */
public class ShowTimeHistoryPlots implements IAppMenuItem, IPlotSrc, IContextMenuItem, IEventObserver, IHotkey<UIHook> {

    //plot offsets, used for ordering 
    public static final int PLOT_PRESSURE_DIF_IX = 0;
    /**
     * Pressure difference takes offset 0, so it is ordered ahead of the two flow entries even
     * though those are declared first below.
     */
    public static final int PLOT_PRIMARY_FLOW_IX = 1;
    public static final int PLOT_SECONDARY_FLOW_IX = 2;
    public static final int PLOT_TEMPERATURE_IX = 3;
    public static final int PLOT_PRESSURE_IX = 4;
    public static final int PLOT_DENSITY_IX = 5;

    public static final Icon ICON = UIHook.loadIcon("evdator/icons/results2D16.gif");

    /**
     * Used as is in the toolbar list and the context "plot" group, and added to 30 in the results
     * menu. For example, temperature (3) sits at 33 there.
     */
    private final int d_seqOffset;
    /**
     * Passed to selection.contains to enable the context hook. Flow-path modes use FlowPath and
     * VisLeaf; zone modes use SchematicRoom and ZoneVisLeaf.
     */
    private final Class<?>[] d_selectedClasses;
    private final UIHook d_runHookMenu;
    private final UIHook d_runHookContext;
    /**
     * The shortcut is bound to the menu hook, so pressing it opens an empty plot rather than one
     * seeded from the selection.
     */
    private final Shortcut<UIHook> d_runShortcut;

    /**
     * These instances are created once, at class initialization. PlotFeature registers these same
     * objects, so their hooks and enable state are shared wherever they appear.
     */
    public static final ShowTimeHistoryPlots ITEM_PLOT_PRIMARY_FLOWS = new ShowTimeHistoryPlots(
            PLOT_PRIMARY_FLOW_IX,
            Intl.intl("Plot Primary &Flows...,-,Plot Flow Path Primary Flow Rates..."),
            "plotFlowRates",
            new PlotModeDesc(PlotModeDesc.PlotModeType.PRIMARY_FLOW),
            FlowPath.class, DataNode.VisLeaf.class);

    public static final ShowTimeHistoryPlots ITEM_PLOT_SECONDARY_FLOWS = new ShowTimeHistoryPlots(
            PLOT_SECONDARY_FLOW_IX,
            Intl.intl("Plot Secondary &Flows...,-,Plot Flow Path Secondary Flow Rates..."),
            "plotSecondaryFlowRates",
            new PlotModeDesc(PlotModeDesc.PlotModeType.SECONDARY_FLOW),
            FlowPath.class, DataNode.VisLeaf.class);

    public static final ShowTimeHistoryPlots ITEM_PLOT_PRESSURE_DIFF = new ShowTimeHistoryPlots(
            PLOT_PRESSURE_DIF_IX,
            Intl.intl("Plot Differential &Pressures...,-,Plot Flow Path Differential Pressures..."),
            "plotPressureDiffs",
            new PlotModeDesc(PlotModeDesc.PlotModeType.PRESSURE_DIFF),
            FlowPath.class, DataNode.VisLeaf.class);

    public static final ShowTimeHistoryPlots ITEM_PLOT_TEMPERATURE = new ShowTimeHistoryPlots(
            PLOT_TEMPERATURE_IX,
            Intl.intl("Plot Zone &Temperatures...,-,Plot Zone Temperatures..."),
            "plotZoneTemperatures",
            new PlotModeDesc(PlotModeDesc.PlotModeType.ZONE_TEMP),
            SchematicRoom.class, DataNode.ZoneVisLeaf.class);

    public static final ShowTimeHistoryPlots ITEM_PLOT_PRESSURE = new ShowTimeHistoryPlots(
            PLOT_PRESSURE_IX,
            Intl.intl("Plot Zone &Pressures...,-,Plot Zone Pressures..."),
            "plotZonePressures",
            new PlotModeDesc(PlotModeDesc.PlotModeType.ZONE_PRESSURE),
            SchematicRoom.class, DataNode.ZoneVisLeaf.class);

    public static final ShowTimeHistoryPlots ITEM_PLOT_DENSITY = new ShowTimeHistoryPlots(
            PLOT_DENSITY_IX,
            Intl.intl("Plot Zone &Densities...,-,Plot Zone Densities..."),
            "plotZoneDensities",
            new PlotModeDesc(PlotModeDesc.PlotModeType.ZONE_DENSITY),
            SchematicRoom.class, DataNode.ZoneVisLeaf.class);
    
    /**Creates a new set of plot actions and hooks. 
     * @param offset used for ordering, relative to other plot hooks
     * @param name menus name like <tt>Intl.intl("Plot Primary &Flows...,-,Plot Flow Path Primary Flow Rates...")</tt>
     * @param shortcutKey shortcut key, like <tt>"plotFlowRates"</tt>
     * @param desc plot mode description
     * @param classes selection types that enable the context menu entry, like {@link SchematicRoom}
     */
    private ShowTimeHistoryPlots(int offset, String name, String shortcutKey, PlotModeDesc desc, Class<?>...classes) {
        d_seqOffset = offset;
        // Both hooks share the same mode description, name and icon and differ only in the context
        // flag passed to the op.
        d_runHookMenu = new UIHook(new ShowTimeHistoryPlotOp(desc, false), name, ICON);
        d_runHookContext = new UIHook(new ShowTimeHistoryPlotOp(desc, true), name, ICON);
        d_runShortcut = new Shortcut<>(new ShortcutInfo(shortcutKey, ShortcutInfo.Category.RESULTS), d_runHookMenu);
        d_selectedClasses = classes;
    }

    @Override
    public void addMenuItems(GroupedSequence root) {
        // Results menu keys run from 30 to 35 as 30 plus the offset. For example, density with
        // offset 5 gets 35, after temperature at 33 and pressure at 34.
        root.getNode("results").add(30 + d_seqOffset, d_runHookMenu);
    }

    @Override
    public void addPlotActions(GroupedSequence root) {
        // Only the non-context plot action is offered here.
        root.add(d_seqOffset, d_runHookMenu);
    }

    @Override
    public void addContextMenuItem(GroupedSequence root) {
        // Every instance asks for the same "plot" node at order 150 through getOrAdd, so all six
        // context entries fall into one group instead of six separate nodes.
        GroupedSequence node = root.getNode("results").getOrAdd(new GroupedSequence("plot", 150, null));
        node.add(d_seqOffset, d_runHookContext);
    }

    @Override
    public Shortcut<UIHook> getKeyboardShortcut() {
        return d_runShortcut;
    }

    @Override
    public boolean isHeadless() {
        return false;
    }

    @Override
    public void update(Events events) {
        IEventRecord<IDomainObject> changelog = events.getEvents(IDomainObject.class);
        // Selection changes are handled here alongside structural and model changes, because
        // enablement depends on both the selection and the presence of results.
        if (changelog.hasAddedObjs() || changelog.hasRemovedObjs()
                || changelog.containsChange(EvdatorData.SELECTION_CHANGED)
                || changelog.containsChange(EvdatorData.MODEL_RESET)
                || changelog.containsChange(EvdatorData.MODEL_LOADED)) {
            EvdatorData md = EvdatorApp.getAppData();
            assert md != null;
            updateEnabled(md);
        }
    }

    private void updateEnabled(EvdatorData md) {
        DataNode.ResultsRoot resultsRoot = md.getComponentData(ResultsDataComp.GUID);
        // Results exist when either kind of leaf is found. With no results at all, the context
        // entry stays disabled whatever is selected.
        boolean hasResults = !resultsRoot.flatten(DataNode.VisLeaf.class).isEmpty()
                || !resultsRoot.flatten(DataNode.ZoneVisLeaf.class).isEmpty();
        // Example: zone temperature with a SchematicRoom selected but no result leaves stays
        // disabled. Once a later qualifying event re-runs this with leaves present, it becomes
        // enabled.
        d_runHookContext.setEnabled(md.selection.contains(d_selectedClasses) && hasResults);
    }

}
