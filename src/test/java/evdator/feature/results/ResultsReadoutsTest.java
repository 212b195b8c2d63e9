package evdator.feature.results;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.JMenuItem;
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
import evdator.feature.EvdatorEvents;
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
        String status = TestApp.call(() -> find(TestApp.app().getModelView().getMainPanel(), EvdatorToolStatusMessage.class).get(0).getText());
        assertTrue(status.contains(leaf.getName()) && status.contains("Flow0"), status);

        select(md, leaf);
        assertTrue(TestApp.call(() -> find(TestApp.app().getModelView().getMainPanel(), JTextComponent.class).stream().anyMatch(t -> t.isShowing() && dp.equals(t.getText()))), dp);

        SchematicRoom room = TestApp.call(() -> List.copyOf(md.floors.getDeepMembers(SchematicRoom.class)).get(0));
        TestApp.edt(() -> md.selection.set(List.of(path, room)));
        TestApp.flush();
        List<String> rows = new ArrayList<>();
        TestApp.withDialog(() -> EditProps.UI_HOOK.actionPerformed(null),
                dlg -> {
                    find(dlg, JTabbedPane.class).get(0).setSelectedIndex(0);
                    for (JTable t : find(dlg, JTable.class))
                        rows.add(t.getColumnName(1) + " " + t.getRowCount());
                });
        assertEquals(List.of("Path 1", "Zone 1"), rows);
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
        Object[] events = { new EvdatorEvents.SimulationBatchBegin(),
                new EvdatorEvents.SimulationComplete(first.get(DataNode.SimulationRoot.PRJDATA), new File(dir, "house.prj"), 0),
                new EvdatorEvents.SimulationComplete(first.get(DataNode.SimulationRoot.PRJDATA), new File(dir, "house_2.prj"), 0),
                new EvdatorEvents.SimulationBatchEnd() };
        for (Object evt : events)
            TestApp.edt(() -> EvdatorEvents.fire(md, evt));
        TestApp.flush();
        List<DataNode.SimulationRoot> sims = ResultsFixtures.nodes(DataNode.SimulationRoot.class);
        assertEquals(2, sims.size());
        assertTrue(shown(sims.get(0)) && !shown(sims.get(1)));

        select(md, sims.get(1));
        TestApp.edt(() -> {
            JPopupMenu menu = TestApp.app().getContextMenu();
            for (Component c : menu.getComponents())
                if (c instanceof JMenuItem item && "Show Results".equals(item.getText()))
                    item.doClick();
        });
        TestApp.flush();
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

    private static <T> List<T> find(Component c, Class<T> type)
    {
        List<T> found = new ArrayList<>();
        if (type.isInstance(c))
            found.add(type.cast(c));
        if (c instanceof Container ct)
            for (Component child : ct.getComponents())
                found.addAll(find(child, type));
        return found;
    }
}
