package evdator.feature.results;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;

import evdator.TestApp;
import evdator.TestModels;
import evdator.builders.ToolName;
import evdator.data.EvdatorData;
import evdator.feature.EvdatorEvents;
import evdator.gui.RunSimDlg;
import evdator.io.contamx.PrjData;
import evdator.mv.ModelView;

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
        TestApp.edt(() -> TestApp.data().filename = new File(dir, "house.vnts").getPath());
        TestModels.rectRoom(0, 0, 4, 4);
        TestModels.rectRoom(4, 0, 8, 4);
        click(ToolName.NEW_FLOW_PATH.get(), new Point3d(2, 2, 1), new Point3d(4, 2, 1));
        click(ToolName.NEW_FLOW_PATH.get(), new Point3d(2, 2, 1), new Point3d(0, 2, 1));
    }

    /** The state, log and warnings the last run's dialog showed. */
    static String lastRun;

    /** Analysis > Run Simulation..., then waits for the run's dialog to finish and closes it. */
    static DataNode.ResultsRoot runSim()
    {
        TestApp.edt(() -> menuItem("Analysis", "Run Simulation...").doClick());
        RunSimDlg dlg = TestApp.call(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof RunSimDlg d && d.isShowing())
                    return d;
            return null;
        });
        waitFor(() -> TestApp.call(() -> menuItem("Analysis", "Run Simulation...").isEnabled()));
        TestApp.flush();
        TestApp.flush();
        lastRun = TestApp.call(() -> {
            StringBuilder text = new StringBuilder();
            find(dlg, javax.swing.JLabel.class).forEach(l -> text.append(l.getText()).append('\n'));
            find(dlg, javax.swing.JTextArea.class).forEach(t -> text.append(t.getText()));
            return text.toString();
        });
        TestApp.edt(dlg::dispose);
        return TestApp.call(() -> TestApp.data().getComponentData(ResultsDataComp.GUID));
    }

    /** Loads the outputs of the given inputs as a batch of runs does, through the simulation events. */
    static void load(PrjData data, int code, File... prjs)
    {
        EvdatorData md = TestApp.data();
        List<Object> events = new ArrayList<>();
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
        TestApp.edt(() -> {
            for (Component c : TestApp.app().getContextMenu().getComponents())
                if (c instanceof JMenuItem item && name.equals(item.getText()))
                    item.doClick();
        });
        TestApp.flush();
    }

    static JMenuItem menuItem(String menu, String item)
    {
        JMenuBar bar = TestApp.app().getMainFrame().getJMenuBar();
        for (int i = 0; i < bar.getMenuCount(); i++)
        {
            JMenu m = bar.getMenu(i);
            if (!m.getText().equals(menu))
                continue;
            for (int j = 0; j < m.getItemCount(); j++)
                if (m.getItem(j) != null && item.equals(m.getItem(j).getText()))
                    return m.getItem(j);
        }
        throw new IllegalStateException("no menu item " + menu + " > " + item);
    }

    static void waitFor(BooleanSupplier done)
    {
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
                throw new IllegalStateException(e);
            }
        }
    }

    static <T extends DataNode> List<T> nodes(Class<T> type)
    {
        return TestApp.call(() -> List.copyOf(TestApp.data().getComponentData(ResultsDataComp.GUID).flatten(type)));
    }

    /** Picks the view tool named toolName and clicks once at target, seen from eye; then back to the select tool. */
    static void click(String toolName, Point3d eye, Point3d target)
    {
        TestApp.edt(() -> {
            ModelView mv = TestApp.app().getModelView();
            Camera cam = mv.getView().getCamera();
            CameraRecord rec = cam.capture();
            Component surface = mv.getRenderComp();
            if (surface.getWidth() < 10)
                surface.setSize(400, 300);
            button(mv, toolName).doClick();
            cam.set(eye, target, new Vector3d(0, 0, 1));
            int x = surface.getWidth() / 2, y = surface.getHeight() / 2;
            for (int id : new int[] { MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
                surface.dispatchEvent(new MouseEvent(surface, id, System.currentTimeMillis(),
                        id == MouseEvent.MOUSE_MOVED ? 0 : InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
            cam.restore(rec);
            button(mv, ToolName.SELECT.get()).doClick();
        });
        TestApp.flush();
    }

    private static AbstractButton button(ModelView mv, String name)
    {
        JToolBar bar = find(mv.getMainPanel(), JToolBar.class).get(0);
        for (Component c : bar.getComponents())
            if (c instanceof AbstractButton b && b.getAction() != null && name.equals(b.getAction().getValue(Action.NAME)))
                return b;
        throw new IllegalStateException("no tool " + name);
    }

    static <T> List<T> find(Component c, Class<T> type)
    {
        List<T> found = new ArrayList<>();
        if (type.isInstance(c))
            found.add(type.cast(c));
        if (c instanceof java.awt.Container ct)
            for (Component child : ct.getComponents())
                found.addAll(find(child, type));
        return found;
    }
}
