package evdator.feature.plot;

import java.awt.Window;
import java.util.Set;
import java.util.stream.Collectors;

import thunderheadeng.util.Pair;

import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.flowpaths.FlowPath;
import evdator.feature.results.DataNode;
import evdator.feature.results.ResultsDataComp;

/**
 * Executes plots based on a {@link PlotModeDesc}.
 * 
 * @see ShowContaminantTimeHistoryPlots
 */
public class ShowTimeHistoryPlotOp extends AMerlinOp {

    private final PlotModeDesc d_mode;
    private final boolean d_context;

    /**
     * Create a time-history-plot executor with a given context.
     * @param context if {@code true}, the plot starts with the selected objects paired with every simulation root;
     * if {@code false}, it starts with an empty selection.
     * @param mode description of this plot
     */
    ShowTimeHistoryPlotOp(PlotModeDesc mode, boolean context) {
        d_mode = mode;
        d_context = context;
    }

    /**
     * In context mode, each selected object is paired with every simulation root. For example, 2
     * selected rooms and 3 roots give 6 pairs. With no selection or no roots the set is empty.
     */
    @Override
    public void run(EvdatorApp app, EvdatorData vd) {
        if (d_context) {
            var selectedObjs = vd.selection.getDeepSelected(SchematicRoom.class, FlowPath.class, DataNode.ZoneVisLeaf.class, DataNode.VisLeaf.class);
            var roots = vd.getComponentData(ResultsDataComp.GUID).flatten(DataNode.SimulationRoot.class);
            // Collecting into a set removes duplicate root-and-object pairs.
            var product = selectedObjs.stream().flatMap(obj -> roots.stream().map(root -> new Pair<DataNode.SimulationRoot, IMerlinObj>(root, obj))).collect(Collectors.toSet());
            showPlot(app, vd, d_mode, product);
        } else {
            showPlot(app, vd, d_mode, Set.of());
        }
    }

    /**
     * Opens a new {@link Plot2dDlg} with {@code mode} and {@code selected}.
     * The {@link Plot2dDlg} is added to {@code app}'s windowing system.
     * 
     * @param app application that owns the dialog
     * @param vd main data
     * @param mode mode to use with the new plot
     * @param selected set of {@link DataNode.SimulationRoot} results source and {@link IMerlinObj} targets
     */
    public static void showPlot(EvdatorApp app, EvdatorData vd, PlotModeDesc mode, Set<Pair<DataNode.SimulationRoot, IMerlinObj>> selected) {
        // The dialog is sized to two-thirds of the main frame in each dimension and centred on it.
        // For example, a 1200x900 frame gives an 800x600 dialog.
        Window mainFrame = app.getMainFrame();
        Plot2dDlg dlg = new Plot2dDlg(vd);
        // Registering the dialog with app puts it in the application's window handling.
        app.addFrame(dlg);
        dlg.setSize(mainFrame.getWidth() * 2 / 3, mainFrame.getHeight() * 2 / 3);
        dlg.setLocationRelativeTo(app.getMainFrame());
        // Called last, after the dialog is registered, sized and placed.
        dlg.open(mode, selected);
    }

}
