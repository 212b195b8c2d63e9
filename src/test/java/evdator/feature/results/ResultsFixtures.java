package evdator.feature.results;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.vecmath.Point3d;

import evdator.TestApp;
import evdator.TestModels;
import evdator.builders.ToolName;
import evdator.data.EvdatorData;
import evdator.feature.EvdatorEvents;
import evdator.gui.RunSimDlg;
import evdator.io.contamx.PrjData;

/** A small model run as the user runs it: two rooms, a path between them, one to ambient, then Analysis > Run Simulation. */
final class ResultsFixtures
{
    private ResultsFixtures()
    {
    }

    /** Builds the model saved as dir/house.vnts, runs it from the Analysis menu and waits for its results. */
    static DataNode.ResultsRoot runHouse(File dir)
    {
        house(dir);
        return runSim();
    }

    /** The model saved as dir/house.vnts: two rooms, a path between them and one to ambient. */
    static void house(File dir)
    {
        TestApp.newModel();
        // The filename is set before the run, so its outputs (house_2.sqlite3, for instance) land
        // in dir next to house.vnts.
        TestApp.edt(() -> TestApp.data().filename = new File(dir, "house.vnts").getPath());
        TestModels.rectRoom(0, 0, 4, 4);
        TestModels.rectRoom(4, 0, 8, 4);
        // The first path goes to x=4, the wall between the rooms; the second goes to x=0, the
        // outer wall facing ambient.
        TestApp.click(ToolName.NEW_FLOW_PATH, new Point3d(2, 2, 1), new Point3d(4, 2, 1));
        TestApp.click(ToolName.NEW_FLOW_PATH, new Point3d(2, 2, 1), new Point3d(0, 2, 1));
    }

    /** The state, log and warnings the last run's dialog showed. */
    static String lastRun;

    /** Analysis > Run Simulation..., then waits for the run's dialog to finish and closes it. */
    static DataNode.ResultsRoot runSim()
    {
        TestApp.edt(() -> TestApp.menuItem("Analysis", "Run Simulation...").doClick());
        // The dialog is captured right after the click, while the run is still going.
        RunSimDlg dlg = TestApp.window(RunSimDlg.class, null);
        // The menu item becoming enabled again is taken as the sign that the run is over.
        waitFor(() -> TestApp.call(() -> TestApp.menuItem("Analysis", "Run Simulation...").isEnabled()));
        TestApp.flush();
        // A second flush runs whatever tasks the first one posted.
        TestApp.flush();
        lastRun = TestApp.call(() -> String.join("\n", TestApp.texts(dlg)));
        TestApp.edt(dlg::dispose);
        return TestApp.call(() -> TestApp.data().getComponentData(ResultsDataComp.GUID));
    }

    /** Loads the outputs of the given inputs as a batch of runs does, through the simulation events. */
    static void load(PrjData data, int code, File... prjs)
    {
        EvdatorData md = TestApp.data();
        List<Object> events = new ArrayList<>();
        // Begin and end events frame the batch; each input gets its own SimulationComplete with
        // the same data and code.
        events.add(new EvdatorEvents.SimulationBatchBegin());
        for (File prj : prjs)
            events.add(new EvdatorEvents.SimulationComplete(data, prj, code));
        events.add(new EvdatorEvents.SimulationBatchEnd());
        for (Object evt : events)
            TestApp.edt(() -> EvdatorEvents.fire(md, evt));
        TestApp.flush();
    }

    /** Clicks the context menu item of the selection. */
    static void contextItem(String name)
    {
        TestApp.edt(() -> TestApp.item(TestApp.app().getContextMenu(), name).doClick());
        TestApp.flush();
    }

    static void waitFor(BooleanSupplier done)
    {
        // Gives up after 120,000 ms (two minutes), polling every 100 ms.
        long end = System.currentTimeMillis() + 120_000;
        while (!done.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                throw new IllegalStateException("timed out");
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                // An interrupt ends the wait as a failure rather than retrying.
                throw new IllegalStateException(e);
            }
        }
    }

    static <T extends DataNode> List<T> nodes(Class<T> type)
    {
        return TestModels.all(ResultsDataComp.GUID, type);
    }
}
