/*
 * Runs a small house model through the simulation engine and checks the results tree built from
 * its output: the simulation, log, path and zone leaves, their staleness after a model edit, and
 * what survives a save and reopen. ResultsFixtures builds and runs the models and finds tree nodes
 * by class. TestApp and TestModels drive the user interface and read the current model. The tests
 * share the application's current model and the static ResultsFixtures.lastRun, so each test first
 * builds or loads its own model before it reads any node.
 */
package evdator.feature.results;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import thunderheadeng.gui.guiTextField;

import evdator.TestApp;
import evdator.TestModels;
import evdator.actions.Open;
import evdator.data.EvdatorData;
import evdator.data.schematics.SimError;
import evdator.feature.flowpaths.FlowPath;
import evdator.io.EvdatorIO;
import evdator.io.contamx.PrjData;
import evdator.io.contamx.RunUtil;
import evdator.treeview.Util;

class ResultsRunSimTest
{
    /** J59/J60: a run from the Analysis menu on a small model fills the results tree. */
    @Test
    void runFromAnalysisMenuFillsResultsTree(@TempDir File dir)
    {
        // runHouse writes the input and the database into dir and returns the results root; the
        // node lookups below take the first node of each class, so they assume this run is the
        // only one in the tree.
        DataNode.ResultsRoot root = ResultsFixtures.runHouse(dir);
        // The failure message lists the folder's files, so a failed run shows what it did write.
        assertTrue(new File(dir, "house.prj").isFile() && new File(dir, "house.sqlite3").isFile(), List.of(dir.list()).toString());
        // lastRun holds the run's console text; both the finish marker and a zero exit code are
        // required, because either one alone could appear in a broken run.
        assertTrue(ResultsFixtures.lastRun.contains("Finished.") && ResultsFixtures.lastRun.contains("EXIT CODE: 0"), ResultsFixtures.lastRun);

        List<DataNode.SimulationRoot> sims = ResultsFixtures.nodes(DataNode.SimulationRoot.class);
        assertEquals(1, sims.size());
        assertEquals("house", sims.get(0).getName());
        assertFalse(ResultsFixtures.nodes(DataNode.XLogData.class).get(0).hasErrors());

        List<FlowPath> paths = TestModels.flowPaths();
        List<DataNode.VisLeaf> leaves = ResultsFixtures.nodes(DataNode.VisLeaf.class);
        // The house model is expected to give two path leaves and two zone leaves, and the first
        // leaf must map back to the model's first flow path.
        assertEquals(2, leaves.size());
        assertEquals(paths.get(0), TestApp.call(() -> root.getFlowpathForVisleaf(leaves.get(0))));
        assertTrue(leaves.get(0).getTimes().length > 0);
        assertEquals(2, ResultsFixtures.nodes(DataNode.ZoneVisLeaf.class).size());
        // This is an identity check against the shared empty table, so it passes only when a table
        // of link path data was really loaded.
        assertNotSame(DataTable.EMPTY, root.linkPathData.getData());
        // the first simulation shows, and the tree holds it under the results root
        assertTrue(TestApp.call(() -> leaves.get(0).isVisible()));
        javax.swing.tree.TreeModel tree = TestApp.app().getTreeView().getModel();
        // getIndexOfChild gives -1 for a node that is not a direct child, so >= 0 means the
        // simulation sits right under the results root.
        assertTrue(TestApp.call(() -> tree.getIndexOfChild(root, sims.get(0)) >= 0));
    }

    /** J60: a fresh run is not stale; a selection leaves it so; an edit of the model makes its path and zone results stale. */
    @Test
    void modelEditMakesResultsStale(@TempDir File dir)
    {
        ResultsFixtures.runHouse(dir);
        DataNode.VisLeaf leaf = ResultsFixtures.nodes(DataNode.VisLeaf.class).get(0);
        DataNode.ZoneVisLeaf zone = ResultsFixtures.nodes(DataNode.ZoneVisLeaf.class).get(0);
        assertFalse(leaf.isStale() || zone.isStale());
        // Selecting a leaf is not a model edit, so the leaf must stay fresh after it.
        TestModels.select(leaf);
        assertFalse(leaf.isStale());
        // Adding a room edits the model, and that edit is what should mark both results stale.
        TestModels.rectRoom(0, 4, 4, 8);
        assertTrue(leaf.isStale() && zone.isStale());
        // Staleness shows up as a MODERATE error from the leaf's error provider; only the first
        // error is checked.
        assertEquals(SimError.Level.MODERATE, TestApp.call(() -> Util.getEP(leaf).getErrors(TestApp.data(), leaf).iterator().next().level));
        assertEquals(SimError.Level.MODERATE, TestApp.call(() -> Util.getEP(zone).getErrors(TestApp.data(), zone).iterator().next().level));
    }

    /** A model with a critical error (an element made while there is no species) is not run: a message names it, no input is written. */
    @Test
    void criticalErrorRefusesTheRun(@TempDir File dir)
    {
        ResultsFixtures.house(dir);
        // The handlers answer the dialogs in the order they open: the element manager presses
        // New..., and the name dialog gets Smoker. No species exists, so the element is left
        // without one.
        TestApp.answer(() -> TestApp.menuItem("Model", "Edit Source/Sink Element...").doClick(), TestApp.ok(d -> TestApp.button(d, "New...").doClick()),
                TestApp.ok(d -> TestApp.find(d, guiTextField.class).setText("Smoker")));
        List<String> texts = new ArrayList<>();
        // The texts of the refusal dialog are gathered so the message can be searched.
        TestApp.answer(() -> TestApp.menuItem("Analysis", "Run Simulation...").doClick(), d -> texts.addAll(TestApp.texts(d)));
        assertTrue(texts.contains("Smoker does not have a Species."), texts.toString());
        // No .prj in dir shows that the run stopped before any input was written.
        assertFalse(new File(dir, "house.prj").exists());
    }

    /** The engine refuses a malformed input: non-zero exit, no database; the loaded log is a critical error. */
    @Test
    void malformedPrjGivesErrorLog(@TempDir File dir) throws Exception
    {
        File prj = new File(dir, "bad.prj");
        Files.writeString(prj.toPath(), "not a project\n");
        PrjData data = new PrjData();
        // run returns the engine's exit code; the bad file makes the engine fail before it makes a
        // database.
        int code = RunUtil.run(TestApp.app().getInstallDir(), prj, data, null);
        assertNotEquals(0, code);
        assertFalse(new File(dir, "bad.sqlite3").exists());

        // A fresh model takes the failed run's log; md is passed to getErrors below.
        EvdatorData md = TestApp.newModel();
        // The log is loaded from the data, the exit code and the input file even though the run
        // failed.
        ResultsFixtures.load(data, code, prj);
        DataNode.XLogData log = ResultsFixtures.nodes(DataNode.XLogData.class).get(0);
        assertTrue(log.hasErrors());
        assertTrue(log.get(DataNode.TextData.STR_CONTENT).contains("ERROR"), log.get(DataNode.TextData.STR_CONTENT));
        assertTrue(ResultsFixtures.nodes(DataNode.VisLeaf.class).isEmpty());
        // A failed run rates CRITICAL, unlike the MODERATE error of stale results.
        assertEquals(SimError.Level.CRITICAL, TestApp.call(() -> Util.getEP(log).getErrors(md, log).iterator().next().level));
    }

    /** Results are saved with the model: opened again, the leaves keep their values and their flow paths. */
    @Test
    void resultsSavedWithModel(@TempDir File dir)
    {
        ResultsFixtures.runHouse(dir);
        EvdatorData md = TestApp.data();
        // The value is compared below with no tolerance, so the save and reopen must give back
        // exactly the same double.
        double dp = ResultsFixtures.nodes(DataNode.VisLeaf.class).get(0).getDifferentialPressure().getRawValue();
        TestApp.edt(() -> {
            // The model is written to its own file name and then opened again from that file.
            EvdatorIO.writeModel(md.filename, md);
            Open.open(TestApp.app(), md, md.filename);
        });
        // The results root is looked up by GUID again, because the model was reloaded.
        DataNode.ResultsRoot root = TestApp.call(() -> md.getComponentData(ResultsDataComp.GUID));
        DataNode.VisLeaf leaf = ResultsFixtures.nodes(DataNode.VisLeaf.class).get(0);
        assertEquals(dp, leaf.getDifferentialPressure().getRawValue());
        List<FlowPath> paths = TestModels.flowPaths();
        assertEquals(paths.get(0), TestApp.call(() -> root.getFlowpathForVisleaf(leaf)));
        assertEquals(2, ResultsFixtures.nodes(DataNode.ZoneVisLeaf.class).size());
    }
}
