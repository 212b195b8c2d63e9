/*
 * Offers one concentration plot per contaminant species found in the zone results, in two places.
 * One is a results submenu and the other a results context submenu, and the same hooks serve as
 * actions for the plot toolbar drop-down. update rebuilds both species lists and menus when
 * objects are added or removed or the model is reset or loaded, then refreshes enablement. A
 * selection change alone only refreshes enablement. addPlotActions also rebuilds the lists before
 * handing over the menu-bar hooks, so the toolbar sees current species even without a prior event.
 */
package evdator.feature.plot;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.Icon;
import javax.swing.JMenu;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Events;
import thunderheadeng.util.GroupedSequence;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.UIHook;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.comps.IAppMenuItem;
import evdator.feature.comps.IContextMenuItem;
import evdator.feature.results.DataNode;
import evdator.feature.results.ResultsDataComp;

/**
 * ShowContaminantTimeHistoryPlots opens Plot2dDlgs that plot contaminants against time. This class acts as both an
 * IAppMenuItem and IContextMenuItem.
 * 
 * @see ShowTimeHistoryPlots
 */
public class ShowContaminantTimeHistoryPlots implements IAppMenuItem, IPlotSrc, IContextMenuItem, IEventObserver {
    
    public static final Icon ICON = UIHook.loadIcon("evdator/icons/results2D16.gif");
    private final JMenu d_menu;
    private final JMenu d_menuContext;
    /**
     * d_plots and d_plotsContext hold parallel hooks, one per species in the same sorted order.
     * The first kind opens an empty plot; the second seeds the plot with the selected objects
     * paired with each simulation root.
     */
    private final List<UIHook> d_plots = new ArrayList<>();
    private final List<UIHook> d_plotsContext = new ArrayList<>();

    /**
     * Builds the menus that hold one plot action per species.
     */
    public ShowContaminantTimeHistoryPlots(){
        d_menu = new JMenu(Intl.intl("Plot Contaminants"));
        d_menuContext = new JMenu(Intl.intl("Plot Contaminants"));
    }

    @Override
    public void update(Events events) {
        IEventRecord<IDomainObject> changelog = events.getEvents(IDomainObject.class);
        // Structural or model changes can change which species exist, so the menus are rebuilt
        // before enablement is recomputed. updateEnabled reads the menu item counts that
        // updateAvailable has just set.
        if (changelog.hasAddedObjs() || changelog.hasRemovedObjs()
                || changelog.containsChange(EvdatorData.MODEL_RESET)
                || changelog.containsChange(EvdatorData.MODEL_LOADED)) {
            EvdatorData vd = EvdatorApp.getAppData();
            assert vd != null;
            updateAvailable(vd);
            updateEnabled(vd);
            
        } else if(changelog.containsChange(EvdatorData.SELECTION_CHANGED)) {
            // A selection change leaves the species unchanged, so only enablement is recomputed.
            EvdatorData vd = EvdatorApp.getAppData();
            assert vd != null;
            updateEnabled(vd);
        }
    }

    @Override
    public void addMenuItems(GroupedSequence root) {
        root.getNode("results").add(50, d_menu);
    }

    @Override
    public void addContextMenuItem(GroupedSequence root) {
        // getOrAdd reuses the "plot" node at order 150 that ShowTimeHistoryPlots also targets, so
        // both classes' context entries land in the same group.
        GroupedSequence node = root.getNode("results").getOrAdd(new GroupedSequence("plot", 150, null));
        node.add(40, d_menuContext);
    }

    @Override
    public void addPlotActions(GroupedSequence root) {
        // Only the non-context plot actions are offered here.
        updateAvailable(EvdatorApp.getAppData());
        // Uses order key 40, above the keys 0 to 5 that the built-in plots add to the same root.
        root.addAll(40, d_plots.toArray());
    }

    private void updateAvailable(EvdatorData md) {
        DataNode.ResultsRoot root = md.getComponentData(ResultsDataComp.GUID);
        
        // Gather together a collection of all (zone) contaminants
        SortedSet<String> concentrations = new TreeSet<>();
        // The TreeSet drops species repeated across leaves and keeps them in natural String order.
        // For example, leaves with {CO2, CO} and {CO} yield exactly one CO entry followed by one
        // CO2 entry.
        for (DataNode.ZoneVisLeaf leaf : root.flatten(DataNode.ZoneVisLeaf.class)) {
            concentrations.addAll(leaf.getConcentrationKeys());
        }
        
        // Hooks are rebuilt from scratch on each call, so a species that no longer appears in the
        // results loses its entries in both menus.
        d_plots.clear();
        d_plotsContext.clear();

        for (String concentration : concentrations) {
            d_plots.add(createHook(concentration, false));
            d_plotsContext.add(createHook(concentration, true));
        }

        // Update the content in both menus.
        d_menu.removeAll();
        for (UIHook plotMenu : d_plots) {
            d_menu.add(plotMenu);
        }

        d_menuContext.removeAll();
        for (UIHook plotContext : d_plotsContext) {
            d_menuContext.add(plotContext);
        }
    }

    private static UIHook createHook(String concentration, boolean context) {
        // String.format fills %1$s in both comma-dash separated halves. Species CO therefore
        // yields "Plot CO Concentrations...,-,Plot CO Concentrations...".
        return new UIHook(
                new ShowTimeHistoryPlotOp(new PlotModeDesc(PlotModeDesc.PlotModeType.ZONE_CONCENTRATION, concentration), context),
                String.format(Intl.intl("Plot %1$s Concentrations...,-,Plot %1$s Concentrations..."), concentration), ICON);
    }

    private void updateEnabled(EvdatorData md) {
        DataNode.ResultsRoot resultsRoot = md.getComponentData(ResultsDataComp.GUID);
        // Results count as present when either flow-path leaves or zone leaves exist.
        boolean hasResults = !resultsRoot.flatten(DataNode.VisLeaf.class).isEmpty()
                || !resultsRoot.flatten(DataNode.ZoneVisLeaf.class).isEmpty();
        boolean zonesSelected = md.selection.contains(SchematicRoom.class, DataNode.ZoneVisLeaf.class);

        // The menu-bar menu is enabled if there is anything to plot; the context menu
        // additionally needs results and a selected zone.
        d_menu.setEnabled(d_menu.getItemCount() > 0);
        // Example: with species present but no SchematicRoom or ZoneVisLeaf selected, the menu-bar
        // submenu is enabled while the context submenu stays disabled.
        d_menuContext.setEnabled(d_menuContext.getItemCount() > 0 && hasResults && zonesSelected);
    }
}
