package evdator;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import evdator.actions.AMerlinOp;
import evdator.builders.PolyBuilder;
import evdator.builders.RoomGeomBuilder;
import evdator.builders.ToolName;
import evdator.builders.WorkingPlane;
import evdator.data.EvdatorData;
import evdator.mv.ModelView;
import thunderheadeng.units.UnitDouble;
import org.jscience.physics.units.SI;

/** What the geometry tests share: selecting, polygon rooms, clicks in the model view's top view. */
final class GeometryFixtures
{
    private GeometryFixtures()
    {
    }

    /** Makes objs the selection, as a click in the tree or view does. */
    static void select(Collection<?> objs)
    {
        TestApp.run(new AMerlinOp()
        {
            @Override
            public void run(EvdatorApp app, EvdatorData md)
            {
                try (EvdatorData.WriteLock lock = md.lockWrite())
                {
                    md.selection.set(objs);
                }
            }
        });
        TestApp.flush();
    }

    /** Draws a polygonal room by its corners (x, y pairs) at height z, as the polygon room tool does. */
    static void polyRoom(double z, double... xy)
    {
        EvdatorData md = TestApp.data();
        TestApp.edt(() -> {
            WorkingPlane plane = new WorkingPlane(md);
            plane.setZLoc(new UnitDouble(z, SI.METER));
            List<String> errors = new ArrayList<>();
            PolyBuilder b = new PolyBuilder(md, plane, new RoomGeomBuilder(RoomGeomBuilder.BooleanOp.ADD, errors::add));
            for (int i = 0; i < xy.length; i += 2)
                b.addPoint(new Point2d(xy[i], xy[i + 1]));
            b.closePoly(null);
            if (!errors.isEmpty())
                throw new IllegalStateException(errors.toString());
        });
        TestApp.flush();
    }

    /**
     * Picks the toolbar tool named toolName in the top view and clicks at each of the points (x, y
     * on the active level), as the user does; then goes back to the select tool and the view shown
     * before. With no toolName, the clicks go to the tool that is active.
     */
    static void clickTop(ToolName toolName, Point2d... points)
    {
        TestApp.edt(() -> {
            ModelView mv = TestApp.app().getModelView();
            Component surface = mv.getRenderComp();
            if (surface.getWidth() < 10)
                surface.setSize(600, 600);
            ToolName[] views = { ToolName.TOP_VIEW, ToolName.FRONT_VIEW, ToolName.LEFT_VIEW, ToolName.PERSPECTIVE_VIEW };
            ToolName shown = ToolName.PERSPECTIVE_VIEW;
            for (int i = 0; i < views.length; i++)
                if (mv.getView().getCamera() == mv.getCamera(i))
                    shown = views[i];
            button(mv, ToolName.TOP_VIEW.get()).doClick();
            if (toolName != null)
                button(mv, toolName.get()).doClick();
            double z = TestApp.data().activeFloor().getWorkingZ().get(SI.METER);
            mv.getView().setSize(surface.getWidth(), surface.getHeight());
            for (Point2d p : points)
            {
                Point3d s = mv.getView().worldToScreen(new Point3d(p.x, p.y, z));
                int x = (int) Math.round(s.x), y = (int) Math.round(s.y);
                for (int id : new int[] { MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
                    surface.dispatchEvent(new MouseEvent(surface, id, System.currentTimeMillis(),
                            id == MouseEvent.MOUSE_MOVED ? 0 : InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
            }
            if (toolName != null)
                button(mv, ToolName.SELECT.get()).doClick();
            button(mv, shown.get()).doClick();
        });
        TestApp.flush();
    }

    /**
     * Selects objs, picks the transform tool named toolName, types each value (by field, in the
     * order the tool's panel shows its fields, null leaves a field), ticks Copy with copies > 0, and
     * presses the panel's apply button, as the user does; then goes back to the select tool.
     */
    static void transformInView(Collection<?> objs, ToolName toolName, int copies, String... values)
    {
        select(objs);
        TestApp.edt(() -> {
            ModelView mv = TestApp.app().getModelView();
            button(mv, toolName.get()).doClick();
            Container panel = (Container) find((Container) mv.getMainPanel(), evdator.mv.gui.ATransformPanel.class);
            List<JTextField> fields = new ArrayList<>();
            all(panel, JTextField.class, fields);
            for (int i = 0; i < values.length; i++)
            {
                if (values[i] == null)
                    continue;
                fields.get(i).setText(values[i]);
                fields.get(i).postActionEvent();
            }
            List<AbstractButton> buttons = new ArrayList<>();
            all(panel, AbstractButton.class, buttons);
            for (AbstractButton b : buttons)
                if (copies > 0 && b.getText().equals("Copy"))
                    b.doClick();
            if (copies > 1)
                ((javax.swing.JSpinner) find(panel, javax.swing.JSpinner.class)).setValue(copies);
            for (AbstractButton b : buttons)
                if (b.getText().equals(toolName == ToolName.MOVE ? "Move" : toolName == ToolName.ROTATE ? "Rotate" : "Mirror"))
                    b.doClick();
        });
        TestApp.flush();
        TestApp.edt(() -> button(TestApp.app().getModelView(), ToolName.SELECT.get()).doClick());
    }

    /**
     * Like TestApp.withDialog, but answers each of the modal dialogs that open one after another
     * while r runs; fails if fewer opened.
     */
    @SafeVarargs
    static void withDialogs(TestApp.EdtRunnable r, Consumer<JDialog>... answers)
    {
        Set<JDialog> answered = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
        AtomicBoolean done = new AtomicBoolean();
        Thread watcher = new Thread(() -> {
            while (!done.get() && answered.size() < answers.length)
            {
                AtomicReference<JDialog> found = new AtomicReference<>();
                try
                {
                    SwingUtilities.invokeAndWait(() -> {
                        for (Window w : Window.getWindows())
                            if (w instanceof JDialog d && d.isShowing() && d.isModal() && !answered.contains(d))
                                found.set(d);
                    });
                    if (found.get() != null)
                    {
                        Consumer<JDialog> answer = answers[answered.size()];
                        answered.add(found.get());
                        SwingUtilities.invokeLater(() -> {
                            answer.accept(found.get());
                            if (found.get().isShowing())
                                found.get().dispose();
                        });
                    }
                    Thread.sleep(25);
                }
                catch (Exception e)
                {
                    return;
                }
            }
        });
        watcher.setDaemon(true);
        watcher.start();
        try
        {
            TestApp.edt(r);
        }
        finally
        {
            done.set(true);
        }
        if (answered.size() < answers.length)
            throw new IllegalStateException(answered.size() + " of " + answers.length + " dialogs opened");
    }

    /** Answers a file dialog with file. */
    static Consumer<JDialog> chooseFile(File file)
    {
        return dlg -> {
            JFileChooser fc = find(dlg.getContentPane(), JFileChooser.class);
            fc.setSelectedFile(file);
            fc.approveSelection();
        };
    }

    /** The field right after its label. */
    /** Presses Enter in the field, as the user does after typing. */
    static void enter(JTextField fld)
    {
        Object key = fld.getInputMap(javax.swing.JComponent.WHEN_FOCUSED).get(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ENTER, 0));
        Action action = key == null ? null : fld.getActionMap().get(key);
        if (action != null)
            action.actionPerformed(new java.awt.event.ActionEvent(fld, java.awt.event.ActionEvent.ACTION_PERFORMED, "enter"));
    }

    static JTextField field(Container root, String label)
    {
        for (JLabel l : GeometryFixtures.list(root, JLabel.class))
        {
            if (!label.equals(l.getText()))
                continue;
            Component[] siblings = l.getParent().getComponents();
            for (int i = 0; i < siblings.length - 1; i++)
                if (siblings[i] == l)
                    return (JTextField) siblings[i + 1];
        }
        throw new IllegalArgumentException(label);
    }

    static <T> List<T> list(Container root, Class<T> type)
    {
        List<T> found = new ArrayList<>();
        all(root, type, found);
        return found;
    }

    static <T> void all(Container root, Class<T> type, List<T> found)
    {
        for (Component c : root.getComponents())
        {
            if (type.isInstance(c))
                found.add(type.cast(c));
            if (c instanceof Container sub)
                all(sub, type, found);
        }
    }

    static AbstractButton button(ModelView mv, String name)
    {
        for (JToolBar bar : List.of(find((Container) mv.getMainPanel(), JToolBar.class)))
            for (Component c : bar.getComponents())
                if (c instanceof AbstractButton b && b.getAction() != null && name.equals(b.getAction().getValue(Action.NAME)))
                    return b;
        throw new IllegalArgumentException(name);
    }

    static <T> T find(Container root, Class<T> type)
    {
        for (Component c : root.getComponents())
        {
            if (type.isInstance(c))
                return type.cast(c);
            if (c instanceof Container sub)
            {
                T found = find(sub, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
