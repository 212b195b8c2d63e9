package evdator.feature.results;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import evdator.TestApp;
import evdator.feature.flowpaths.FlowPath;
import evdator.feature.flowpaths.FlowPathsFeature;

class ResultsRunSimTest
{
    /** J59/J60: a run from the Analysis menu on a small model fills the results tree. */
    @Test
    void runFromAnalysisMenuFillsResultsTree(@TempDir File dir)
    {
        DataNode.ResultsRoot root = ResultsFixtures.runHouse(dir);
        assertTrue(new File(dir, "house.prj").isFile() && new File(dir, "house.sqlite3").isFile(), List.of(dir.list()).toString());

        List<DataNode.SimulationRoot> sims = ResultsFixtures.nodes(DataNode.SimulationRoot.class);
        assertEquals(1, sims.size());
        assertEquals("house", sims.get(0).getName());
        assertFalse(ResultsFixtures.nodes(DataNode.XLogData.class).get(0).hasErrors());

        List<FlowPath> paths = TestApp.call(() -> List.copyOf(TestApp.data().getComponentData(FlowPathsFeature.GUID).flatten(FlowPath.class)));
        List<DataNode.VisLeaf> leaves = ResultsFixtures.nodes(DataNode.VisLeaf.class);
        assertEquals(2, leaves.size());
        assertEquals(paths.get(0), TestApp.call(() -> root.getFlowpathForVisleaf(leaves.get(0))));
        assertTrue(leaves.get(0).getTimes().length > 0);
        assertEquals(2, ResultsFixtures.nodes(DataNode.ZoneVisLeaf.class).size());
        assertNotSame(DataTable.EMPTY, root.linkPathData.getData());
        // the first simulation shows, and the tree holds it under the results root
        assertTrue(TestApp.call(() -> leaves.get(0).isVisible()));
        javax.swing.tree.TreeModel tree = TestApp.app().getTreeView().getModel();
        assertTrue(TestApp.call(() -> tree.getIndexOfChild(root, sims.get(0)) >= 0));
    }
}
