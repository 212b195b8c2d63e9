package evdator;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.PrintWriter;
import java.io.StringWriter;

import java.awt.Window;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.JToolBar;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;

import evdator.builders.ToolName;
import evdator.data.ScenarioData;
import evdator.data.EvdatorData;
import evdator.feature.comps.IPrjDataWriter;
import evdator.feature.comps.IScenarioParameterSrc;
import evdator.feature.flowpaths.FlowPath;
import evdator.feature.flowpaths.FlowPathsFeature;
import evdator.io.contamx.PrjWriter;
import evdator.mv.ModelView;

/** What the airflow and contaminant tests share: a click of a view tool, the .prj of the model. */
public final class AirflowFixtures
{
    private AirflowFixtures()
    {
    }

    /**
     * Picks the toolbar tool named {@code toolName} and clicks once at each target, seen from
     * {@code eye} through a perspective camera, as the user does in the model view; then goes back to
     * the select tool and the camera shown before.
     */
    public static void click(String toolName, Point3d eye, Point3d... targets)
    {
        TestApp.edt(() -> {
            ModelView mv = TestApp.app().getModelView();
            Camera shown = mv.getView().getCamera();
            Camera cam = new PerspectiveCamera();
            mv.getView().setCamera(cam);
            Component surface = mv.getRenderComp();
            if (surface.getWidth() < 10)
                surface.setSize(400, 300);
            toolButton(mv, toolName).doClick();
            int x = surface.getWidth() / 2, y = surface.getHeight() / 2;
            for (Point3d target : targets)
            {
                boolean down = Math.abs(eye.z - target.z) > 0.99 * eye.distance(target);
                cam.set(eye, target, down ? new Vector3d(0, 1, 0) : new Vector3d(0, 0, 1));
                for (int id : new int[] { MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
                    surface.dispatchEvent(new MouseEvent(surface, id, System.currentTimeMillis(),
                            id == MouseEvent.MOUSE_MOVED ? 0 : InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
            }
            mv.getView().setCamera(shown);
            toolButton(mv, ToolName.SELECT.get()).doClick();
        });
        TestApp.flush();
    }

    /** Picks the toolbar tool named {@code toolName}, as the user does; its panel shows in the ribbon. */
    public static void tool(String toolName)
    {
        TestApp.edt(() -> toolButton(TestApp.app().getModelView(), toolName).doClick());
        TestApp.flush();
    }

    private static AbstractButton toolButton(ModelView mv, String name)
    {
        JToolBar bar = find(mv.getMainPanel(), JToolBar.class);
        for (Component c : bar.getComponents())
            if (c instanceof AbstractButton b && b.getAction() != null && name.equals(b.getAction().getValue(javax.swing.Action.NAME)))
                return b;
        throw new IllegalStateException("no tool " + name);
    }

    public static <T> T find(Component c, Class<T> type)
    {
        if (type.isInstance(c))
            return type.cast(c);
        if (c instanceof java.awt.Container ct)
            for (Component child : ct.getComponents())
            {
                T found = find(child, type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** A new model of one room, 4 m square, with a flow path from the room to ambient on its wall x = 0. */
    public static FlowPath exteriorPath()
    {
        TestApp.newModel();
        TestModels.rectRoom(0, 0, 4, 4);
        click(ToolName.NEW_FLOW_PATH.get(), new Point3d(2, 2, 1), new Point3d(0, 2, 1));
        return TestApp.call(() -> TestApp.data().getComponentData(FlowPathsFeature.GUID).flatten(FlowPath.class).iterator().next());
    }

    /**
     * Draws a rectangular room on the active level, as the rectangle room tool does with two
     * clicks (its working plane at the level's working Z).
     */
    public static void rectRoomOnActiveLevel(double x0, double y0, double x1, double y1)
    {
        EvdatorData md = TestApp.data();
        TestApp.edt(() -> {
            java.util.List<String> errors = new java.util.ArrayList<>();
            evdator.builders.WorkingPlane plane = new evdator.builders.WorkingPlane(md);
            plane.setZLoc(md.activeFloor().getWorkingZ());
            evdator.builders.RectBuilder builder = new evdator.builders.RectBuilder(md, plane,
                    new evdator.builders.RoomGeomBuilder(evdator.builders.RoomGeomBuilder.BooleanOp.ADD, errors::add));
            builder.addPoint(new javax.vecmath.Point2d(x0, y0), null);
            builder.addPoint(new javax.vecmath.Point2d(x1, y1), null);
            if (!errors.isEmpty())
                throw new IllegalStateException(errors.toString());
        });
        TestApp.flush();
    }

    /** Selects the objects, as a click in the view or tree does. */
    public static void select(Object... objs)
    {
        TestApp.edt(() -> {
            EvdatorData md = TestApp.data();
            try (EvdatorData.WriteLock lock = md.lockWrite())
            {
                md.selection.set(java.util.Arrays.asList(objs));
            }
        });
        TestApp.flush();
    }

    /** The components of a type now shown in the model view's ribbon. */
    public static <T> java.util.List<T> ribbon(Class<T> type)
    {
        return TestApp.call(() -> {
            java.util.List<T> found = new java.util.ArrayList<>();
            collect(TestApp.app().getModelView().getMainPanel(), type, found);
            return found;
        });
    }

    private static <T> void collect(Component c, Class<T> type, java.util.List<T> found)
    {
        if (type.isInstance(c) && c.isVisible())
            found.add(type.cast(c));
        if (c instanceof java.awt.Container ct)
            for (Component child : ct.getComponents())
                collect(child, type, found);
    }

    /** The .prj text of scenario 0, as Export PRJ builds it. */
    public static String prj()
    {
        return TestApp.call(() -> {
            EvdatorApp app = TestApp.app();
            EvdatorData md = app.getData();
            ScenarioData sd = new ScenarioData(md, app.getComponents(IScenarioParameterSrc.class));
            StringWriter out = new StringWriter();
            PrjWriter.writePrjFile(new PrintWriter(out), ScenarioData.getScenarioPrjData(app.getComponents(IPrjDataWriter.class), app, md, sd.getScenario(0)));
            return out.toString();
        });
    }

    /** The rows of a .prj section ("flow paths", "zones", ...): its lines up to -999, comments left out. */
    public static java.util.List<String[]> rows(String prj, String section)
    {
        java.util.List<String[]> rows = new java.util.ArrayList<>();
        String[] lines = prj.split("\\R");
        int i = 0;
        while (!lines[i].matches("\\s*\\d+ ! " + section + ":.*"))
            i++;
        for (i++; !lines[i].trim().equals("-999"); i++)
            if (!lines[i].trim().startsWith("!") && !lines[i].isBlank())
                rows.add(lines[i].trim().split("\\s+"));
        return rows;
    }

    /**
     * Runs {@code trigger} on the Swing thread and answers the dialog titled {@code title} that it
     * opens, at once or queued, with {@code answer} on the Swing thread (which presses a button, or
     * the dialog is closed after it). Inside an answer, a nested dialog is answered the same way.
     */
    public static void answer(String title, TestApp.EdtRunnable trigger, Consumer<JDialog> answer)
    {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        Thread watcher = new Thread(() -> {
            for (int i = 0; i < 400 && done.getCount() > 0; i++)
            {
                AtomicReference<JDialog> found = new AtomicReference<>();
                try
                {
                    SwingUtilities.invokeAndWait(() -> {
                        for (Window w : Window.getWindows())
                            if (w instanceof JDialog d && d.isShowing() && title.equals(d.getTitle()))
                                found.set(d);
                    });
                    if (found.get() != null)
                    {
                        SwingUtilities.invokeLater(() -> {
                            try
                            {
                                answer.accept(found.get());
                            }
                            catch (Throwable t)
                            {
                                thrown.set(t);
                            }
                            finally
                            {
                                if (found.get().isShowing())
                                    found.get().dispose();
                                done.countDown();
                            }
                        });
                        return;
                    }
                    Thread.sleep(25);
                }
                catch (Exception e)
                {
                    break;
                }
            }
            done.countDown();
        });
        watcher.setDaemon(true);
        watcher.start();
        if (SwingUtilities.isEventDispatchThread())
        {
            try
            {
                trigger.run();
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }
        else
        {
            TestApp.edt(trigger);
            try
            {
                done.await(20, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
            TestApp.flush();
        }
        if (thrown.get() instanceof RuntimeException re)
            throw re;
        if (thrown.get() instanceof Error err)
            throw err;
        if (thrown.get() != null)
            throw new RuntimeException(thrown.get());
    }

    /** Types Enter in the field, as the user does to commit it. */
    public static void enter(javax.swing.JComponent field)
    {
        field.dispatchEvent(new java.awt.event.KeyEvent(field, java.awt.event.KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
                java.awt.event.KeyEvent.VK_ENTER, '\n'));
    }

    /** Clicks the item of the main window's menu, as the user does. */
    public static void menu(String menu, String item)
    {
        JMenuBar bar = TestApp.app().getMainFrame().getJMenuBar();
        for (int i = 0; i < bar.getMenuCount(); i++)
            if (bar.getMenu(i).getText().equals(menu))
                for (Component c : bar.getMenu(i).getMenuComponents())
                    if (c instanceof JMenuItem mi && item.equals(mi.getText()))
                    {
                        mi.doClick();
                        return;
                    }
        throw new IllegalStateException("no menu item " + menu + ">" + item);
    }

    /** The visible components of a type in the window. */
    public static <T> java.util.List<T> all(Component window, Class<T> type)
    {
        java.util.List<T> found = new java.util.ArrayList<>();
        collect(window, type, found);
        return found;
    }

    /** The button with this text in the window. */
    public static AbstractButton button(Component window, String text)
    {
        java.util.List<AbstractButton> found = new java.util.ArrayList<>();
        collect(window, AbstractButton.class, found);
        return found.stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow(() -> new IllegalStateException("no button " + text));
    }

    /** The field that follows the label with this text in the window (the label's row). */
    public static <T extends Component> T field(Component window, String label, Class<T> type)
    {
        java.util.List<JLabel> labels = new java.util.ArrayList<>();
        collect(window, JLabel.class, labels);
        for (JLabel l : labels)
        {
            if (l.getText() == null || !label.equals(l.getText().replaceAll("<[^>]*>", "").trim()) || !l.isShowing())
                continue;
            Component[] row = l.getParent().getComponents();
            for (int i = java.util.Arrays.asList(row).indexOf(l) + 1; i < row.length; i++)
            {
                T f = find(row[i], type);
                if (f != null)
                    return f;
            }
        }
        throw new IllegalStateException("no field " + label);
    }
}
