package evdator.feature.results;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import evdator.TestApp;
import evdator.actions.EditProps;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.flowpaths.FlowPath;
import evdator.gui.guiUtil;
import evdator.mv.EvdatorToolStatusMessage;

class ResultsReadoutsTest
{
    /** J62: a selected path's results show in the status line, a selected leaf's in the ribbon, and the property dialog's results tables list them. */
    @Test
    void statusRibbonAndTablesShowResults(@TempDir File dir)
    {
        DataNode.ResultsRoot root = ResultsFixtures.runHouse(dir);
        EvdatorData md = TestApp.data();
        DataNode.VisLeaf leaf = ResultsFixtures.nodes(DataNode.VisLeaf.class).get(0);
        FlowPath path = (FlowPath) TestApp.call(() -> root.getFlowpathForVisleaf(leaf));
        String dp = TestApp.call(() -> guiUtil.format(leaf.getDifferentialPressure()));

        select(md, path);
        String status = TestApp.call(() -> ResultsFixtures.find(TestApp.app().getModelView().getMainPanel(), EvdatorToolStatusMessage.class).get(0).getText());
        assertTrue(status.contains(leaf.getName()) && status.contains("Flow0"), status);

        select(md, leaf);
        assertTrue(TestApp.call(() -> ResultsFixtures.find(TestApp.app().getModelView().getMainPanel(), JTextComponent.class).stream().anyMatch(t -> t.isShowing() && dp.equals(t.getText()))), dp);

        SchematicRoom room = TestApp.call(() -> List.copyOf(md.floors.getDeepMembers(SchematicRoom.class)).get(0));
        TestApp.edt(() -> md.selection.set(List.of(path, room)));
        TestApp.flush();
        List<String> rows = new ArrayList<>();
        TestApp.withDialog(() -> EditProps.UI_HOOK.actionPerformed(null),
                dlg -> {
                    ResultsFixtures.find(dlg, JTabbedPane.class).get(0).setSelectedIndex(0);
                    for (JTable t : ResultsFixtures.find(dlg, JTable.class))
                        rows.add(t.getColumnName(1) + " " + t.getRowCount());
                });
        assertEquals(List.of("Path 1", "Zone 1"), rows);

        // the dialog's panel follows the selection after it closes; no selection leaves it no tab
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try
        {
            select(md, List.of());
        }
        finally
        {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(List.of(), crashes);
    }

    /** J61: Show Results from the context menu shows one simulation and hides the others; undo brings the old view back. */
    @Test
    void showResultsShowsOneSimulation(@TempDir File dir) throws Exception
    {
        ResultsFixtures.runHouse(dir);
        EvdatorData md = TestApp.data();
        DataNode.SimulationRoot first = ResultsFixtures.nodes(DataNode.SimulationRoot.class).get(0);
        for (String extn : new String[] { ".prj", ".xlog", ".sqlite3" })
            Files.copy(new File(dir, "house" + extn).toPath(), new File(dir, "house_2" + extn).toPath());
        ResultsFixtures.load(first.get(DataNode.SimulationRoot.PRJDATA), 0, new File(dir, "house.prj"), new File(dir, "house_2.prj"));
        List<DataNode.SimulationRoot> sims = ResultsFixtures.nodes(DataNode.SimulationRoot.class);
        assertEquals(2, sims.size());
        assertTrue(shown(sims.get(0)) && !shown(sims.get(1)));

        select(md, sims.get(1));
        ResultsFixtures.contextItem("Show Results");
        assertTrue(!shown(sims.get(0)) && shown(sims.get(1)));
        TestApp.edt(() -> Undo.undo(md));
        assertTrue(shown(sims.get(0)) && !shown(sims.get(1)));
        assertTrue(TestApp.call(() -> md.selection.isSelected(sims.get(1))));
    }

    private static boolean shown(DataNode.SimulationRoot sim)
    {
        return TestApp.call(() -> {
            List<DataNode.VisLeaf> leaves = List.copyOf(sim.flatten(DataNode.VisLeaf.class));
            assertFalse(leaves.isEmpty());
            return leaves.stream().allMatch(DataNode.VisLeaf::isVisible);
        });
    }

    private static void select(EvdatorData md, Object obj)
    {
        TestApp.edt(() -> md.selection.set(obj));
        TestApp.flush();
    }
}
