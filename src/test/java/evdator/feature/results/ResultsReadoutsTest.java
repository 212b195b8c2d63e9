package evdator.feature.results;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import thunderheadeng.units.UnitDouble;

import evdator.TestApp;
import evdator.TestModels;
import evdator.actions.EditProps;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.flowpaths.FlowPath;
import evdator.feature.weather.WeatherFeature;
import evdator.feature.weather.WeatherProps;
import evdator.gui.guiUtil;
import evdator.mv.EvdatorToolStatusMessage;

class ResultsReadoutsTest
{
    /** J62: a selected path's results show in the status line, a selected leaf's in the ribbon, and the property dialog's results tables list them (J22: the dialog is there once results are). */
    @Test
    void statusRibbonAndTablesShowResults(@TempDir File dir)
    {
        // Edit Properties... is enabled while a tab (here the results tables) applies to the selection
        ResultsFixtures.house(dir);
        EvdatorData md = TestApp.data();
        TestModels.select(TestModels.rooms().get(0));
        // Before any run, a room alone has no applicable tab, so the action is disabled.
        assertFalse(EditProps.UI_HOOK.isEnabled());
        DataNode.ResultsRoot root = ResultsFixtures.runSim();
        DataNode.VisLeaf leaf = ResultsFixtures.nodes(DataNode.VisLeaf.class).get(0);
        FlowPath path = (FlowPath) TestApp.call(() -> root.getFlowpathForVisleaf(leaf));
        // Formatted now, to match the ribbon field's exact text after the leaf is selected.
        String dp = TestApp.call(() -> guiUtil.format(leaf.getDifferentialPressure()));

        TestModels.select(path);
        String status = TestApp.call(() -> TestApp.find(TestApp.app().getModelView().getMainPanel(), EvdatorToolStatusMessage.class).getText());
        // The status line must name both the leaf and "Flow0".
        assertTrue(status.contains(leaf.getName()) && status.contains("Flow0"), status);

        TestModels.select(leaf);
        assertTrue(TestApp.call(() -> TestApp.all(TestApp.app().getModelView().getMainPanel(), JTextComponent.class).stream().anyMatch(t -> t.isShowing() && dp.equals(t.getText()))), dp);

        SchematicRoom room = TestApp.call(() -> List.copyOf(md.floors.getDeepMembers(SchematicRoom.class)).get(0));
        // With a path and a room selected, the dialog gets one results tab for each.
        TestModels.select(path, room);
        assertTrue(EditProps.UI_HOOK.isEnabled());
        List<String> rows = new ArrayList<>();
        TestApp.answer(() -> EditProps.UI_HOOK.actionPerformed(null),
                dlg -> {
                    // opened laid out with its tabs
                    assertEquals(2, TestApp.find(dlg, JTabbedPane.class).getTabCount());
                    // The dialog must be at least its preferred size in both dimensions.
                    assertTrue(dlg.getWidth() >= dlg.getPreferredSize().width && dlg.getHeight() >= dlg.getPreferredSize().height);
                    TestApp.find(dlg, JTabbedPane.class).setSelectedIndex(0);
                    for (JTable t : TestApp.all(dlg, JTable.class))
                        rows.add(t.getColumnName(1) + " " + t.getRowCount());
                });
        assertEquals(List.of("Path 1", "Zone 1"), rows);

        // the dialog's panel follows the selection after it closes; no selection leaves it no tab
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown while clearing the selection are collected instead of printed; the old
        // handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try
        {
            TestModels.select();
        }
        finally
        {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(List.of(), crashes);
    }

    /**
     * J61: a run of two scenarios (two ambient temperatures) gives two simulations, the first shown;
     * Show Results from the context menu shows the other and hides the first; undo brings the old view back.
     */
    @Test
    void showResultsShowsOneSimulation(@TempDir File dir)
    {
        ResultsFixtures.house(dir);
        EvdatorData md = TestApp.data();
        // Two ambient temperatures make two scenarios, and so two simulations.
        TestApp.edt(() -> md.getComponentData(WeatherFeature.GUID).set(WeatherProps.ambientTemp,
                List.of(new UnitDouble(0, SI.CELSIUS), new UnitDouble(30, SI.CELSIUS))));
        ResultsFixtures.runSim();
        List<DataNode.SimulationRoot> sims = ResultsFixtures.nodes(DataNode.SimulationRoot.class);
        // The simulations are named after house.vnts with _1 and _2 appended.
        assertEquals(List.of("house_1", "house_2"), sims.stream().map(DataNode.SimulationRoot::getName).toList());
        assertTrue(new File(dir, "house_2.sqlite3").isFile());
        // Ta is in kelvin: 0 °C is 273.15 K and 30 °C is 303.15 K.
        assertEquals(273.15, sims.get(0).get(DataNode.SimulationRoot.PRJDATA).steadyStateSim.Ta, 1e-9);
        assertEquals(303.15, sims.get(1).get(DataNode.SimulationRoot.PRJDATA).steadyStateSim.Ta, 1e-9);
        assertTrue(shown(sims.get(0)) && !shown(sims.get(1)));

        TestModels.select(sims.get(1));
        ResultsFixtures.contextItem("Show Results");
        assertTrue(!shown(sims.get(0)) && shown(sims.get(1)));
        TestApp.edt(() -> Undo.undo(md));
        assertTrue(shown(sims.get(0)) && !shown(sims.get(1)));
        // Undo restores the view but leaves the second simulation selected.
        assertTrue(TestApp.call(() -> md.selection.isSelected(sims.get(1))));
    }

    private static boolean shown(DataNode.SimulationRoot sim)
    {
        return TestApp.call(() -> {
            List<DataNode.VisLeaf> leaves = List.copyOf(sim.flatten(DataNode.VisLeaf.class));
            // An empty list would pass allMatch trivially, so a simulation must have leaves.
            assertFalse(leaves.isEmpty());
            return leaves.stream().allMatch(DataNode.VisLeaf::isVisible);
        });
    }
}
