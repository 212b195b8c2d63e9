package evdator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;

import evdator.actions.MerlinOp;
import evdator.actions.New;
import evdator.actions.UIHook;
import evdator.builders.ToolName;
import evdator.data.EvdatorData;
import evdator.mv.ModelView;

/**
 * The program as the tests run it: one EvdatorApp built through its own test start (behind the
 * licence) on the Swing thread, shared by every test of the run, and the ways to drive it as the
 * user does: dialogs, components, menus and the model view's tools.
 */
public final class TestApp
{
    /**
     * One program per test JVM, created lazily by app(). Tests share its state, so each starts
     * from newModel() where that matters.
     */
    private static EvdatorApp s_app;

    private TestApp()
    {
    }

    public static synchronized EvdatorApp app()
    {
        if (s_app == null)
            s_app = call(() -> new EvdatorApp(new String[0], true));
        return s_app;
    }

    public static EvdatorData data()
    {
        return app().getData();
    }

    /** A new, empty model, as File > New leaves it. */
    public static EvdatorData newModel()
    {
        EvdatorApp app = app();
        edt(() -> New.newModel(app, app.getData()));
        // The data is read after the reset and not before it.
        return app.getData();
    }

    /** Runs an op as the program runs its commands, and waits for it. */
    public static void run(MerlinOp op)
    {
        app();
        edt(() -> UIHook.run(null, "test", op, UIHook.NO_WAIT_CURSOR));
    }

    /** Fires a command's hook as a menu item does, and waits for it. */
    public static void fire(UIHook hook)
    {
        app();
        edt(() -> hook.actionPerformed(null));
    }

    public interface EdtRunnable
    {
        void run() throws Exception;
    }

    public static void edt(EdtRunnable r)
    {
        // edt is call with a null result, so exceptions follow call's rules.
        call(() -> {
            r.run();
            return null;
        });
    }

    public static <T> T call(Callable<T> c)
    {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        Runnable body = () -> {
            // Everything is caught inside the body, so invokeAndWait never wraps it. Below,
            // runtime exceptions and errors are rethrown unchanged and checked ones are wrapped
            // once.
            try
            {
                result.set(c.call());
            }
            catch (Throwable t)
            {
                thrown.set(t);
            }
        };
        try
        {
            // Runs directly on the Swing thread, where invokeAndWait would throw an Error.
            if (SwingUtilities.isEventDispatchThread())
                body.run();
            else
                SwingUtilities.invokeAndWait(body);
        }
        catch (InterruptedException | InvocationTargetException e)
        {
            throw new RuntimeException(e);
        }
        if (thrown.get() instanceof RuntimeException re)
            throw re;
        if (thrown.get() instanceof Error err)
            throw err;
        if (thrown.get() != null)
            throw new RuntimeException(thrown.get());
        return result.get();
    }

    /** The texts of the labels and text components in c. */
    public static List<String> texts(Component c)
    {
        List<String> texts = new ArrayList<>();
        all(c, JLabel.class).forEach(l -> texts.add(l.getText()));
        all(c, JTextComponent.class).forEach(t -> texts.add(t.getText()));
        return texts;
    }

    /** Lets what the Swing thread has queued run. */
    public static void flush()
    {
        // Two round trips: the first runs what was queued before it, the second what those events
        // queued in turn. Work queued deeper than that may still be pending.
        edt(() -> {});
        edt(() -> {});
    }

    private static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs r on the Swing thread and answers the modal dialogs it opens, at once or queued, in the
     * order they open (one opened inside an answer is the next), each on the Swing thread; a dialog
     * still showing after its answer is closed. A dialog no answer was given for, or an answer that
     * fails, fails the test, so no test leaves one open. Gives the titles of the dialogs.
     */
    @SafeVarargs
    public static List<String> answer(EdtRunnable r, Consumer<JDialog>... answers)
    {
        // Identity set, so each dialog window is answered at most once whatever its equals does.
        Set<Window> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        List<String> titles = Collections.synchronizedList(new ArrayList<>());
        AtomicInteger answered = new AtomicInteger();
        AtomicBoolean done = new AtomicBoolean();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // edt(r) cannot return while a modal dialog it opened is showing, so dialogs are found
        // from this separate thread. A modal dialog pumps events, which lets invokeAndWait get
        // through.
        Thread watcher = new Thread(() -> {
            while (!done.get())
            {
                AtomicReference<JDialog> found = new AtomicReference<>();
                try
                {
                    SwingUtilities.invokeAndWait(() -> {
                        for (Window w : Window.getWindows())
                            if (w instanceof JDialog d && d.isShowing() && d.isModal() && !seen.contains(d))
                                found.set(d);
                    });
                }
                catch (InterruptedException | InvocationTargetException e)
                {
                    return;
                }
                JDialog d = found.get();
                if (d != null)
                {
                    seen.add(d);
                    // with no answer left, a dialog that closes by itself (a wait dialog) is let be
                    for (int i = 0; i < 80 && titles.size() >= answers.length && d.isShowing(); i++)
                        sleep(25);
                    if (!d.isShowing())
                        continue;
                    // Answers go out in opening order. A dialog beyond them gets none and is just
                    // closed, and the extra title then fails the count check below.
                    Consumer<JDialog> a = titles.size() < answers.length ? answers[titles.size()] : null;
                    titles.add(d.getTitle());
                    // Queued and not waited for: an answer may open another modal dialog and
                    // block, which must not stall this watcher.
                    SwingUtilities.invokeLater(() -> {
                        try
                        {
                            if (a != null)
                                a.accept(d);
                        }
                        catch (Throwable t)
                        {
                            // Only the first failure is kept.
                            failure.compareAndSet(null, t);
                        }
                        // Closes the dialog if the answer left it open, as CLOSE does.
                        if (d.isShowing())
                            d.dispose();
                        answered.incrementAndGet();
                    });
                }
                sleep(25);
            }
        });
        // Daemon, so a watcher still polling cannot keep the JVM alive. done ends its loop.
        watcher.setDaemon(true);
        watcher.start();
        try
        {
            edt(r);
            // Dialogs queued after r returned are answered later, so this waits up to 800 × 25 ms
            // = 20 s for all answers, stopping early on a failure.
            for (int i = 0; i < 800 && answered.get() < answers.length && failure.get() == null; i++)
                sleep(25);
            flush();
        }
        finally
        {
            // In finally, so the watcher stops even when r throws.
            done.set(true);
        }
        if (failure.get() != null)
            throw new AssertionError("answering the dialogs " + titles, failure.get());
        // Fails on too few dialogs as well as on too many.
        assertEquals(answers.length, titles.size(), "dialogs shown: " + titles);
        return List.copyOf(titles);
    }

    /** Just closes the dialog. */
    public static final Consumer<JDialog> CLOSE = d -> {};

    /** Picks the file in a file chooser. */
    public static Consumer<JDialog> file(File f)
    {
        return d -> {
            JFileChooser fc = find(d, JFileChooser.class);
            fc.setSelectedFile(f);
            // approveSelection closes the chooser with APPROVE_OPTION, as the chooser's open
            // button does.
            fc.approveSelection();
        };
    }

    /** Presses an option (JOptionPane.YES_OPTION, NO_OPTION, ...) of a message or confirm dialog. */
    public static Consumer<JDialog> option(int value)
    {
        // A dialog built by JOptionPane closes when its pane's value is set.
        return d -> find(d, JOptionPane.class).setValue(value);
    }

    /** Does something in a dialog, then presses its OK button. */
    public static Consumer<JDialog> ok(Consumer<guiDialog> fill)
    {
        return d -> {
            // The dialog must be a guiDialog. A ClassCastException here is reported by answer as a
            // failed answer.
            fill.accept((guiDialog) d);
            ((guiDialog) d).getButton(guiDialog.OK).doClick();
        };
    }

    /** The window of this type now showing with this title (with null, any title), or null. */
    public static <T extends Window> T window(Class<T> type, String title)
    {
        return call(() -> {
            for (Window w : Window.getWindows())
                if (type.isInstance(w) && w.isShowing() && (title == null || w instanceof Dialog d && title.equals(d.getTitle())))
                    return type.cast(w);
            return null;
        });
    }

    /** The first component of a type in c (c itself too), or null. */
    public static <T> T find(Component c, Class<T> type)
    {
        List<T> found = all(c, type);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The components of a type in c (c itself too), in the order they are laid out. */
    public static <T> List<T> all(Component c, Class<T> type)
    {
        List<T> found = new ArrayList<>();
        // Depth first, c before its children, so find returns the outermost and first laid-out
        // match.
        if (type.isInstance(c))
            found.add(type.cast(c));
        if (c instanceof Container ct)
            for (Component child : ct.getComponents())
                found.addAll(all(child, type));
        return found;
    }

    /** The components of a type now shown in the model view's ribbon. */
    public static <T extends Component> List<T> ribbon(Class<T> type)
    {
        // Filters on each component's own visibility only: a visible component inside a hidden
        // container is kept. That is why GeometryZoneTest checks ancestors itself.
        return call(() -> all(app().getModelView().getMainPanel(), type).stream().filter(Component::isVisible).toList());
    }

    /** The button with this text in c. */
    public static AbstractButton button(Component c, String text)
    {
        return all(c, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst()
                .orElseThrow(() -> new IllegalStateException("no button " + text));
    }

    /** The first component of a type that follows the label with this text in its row, a shown label first. */
    public static <T extends Component> T field(Component c, String label, Class<T> type)
    {
        // Two passes: showing labels first, so a hidden label with the same text is used only when
        // no showing one matches.
        for (boolean shown : new boolean[] { true, false })
            for (JLabel l : all(c, JLabel.class))
            {
                // HTML tags are stripped before comparing, so "<html><b>Name:</b></html>" matches
                // "Name:".
                if (l.getText() == null || !label.equals(l.getText().replaceAll("<[^>]*>", "").trim()) || l.isShowing() != shown)
                    continue;
                // The field must be a later sibling of the label in the same container, or lie
                // inside one.
                Component[] row = l.getParent().getComponents();
                for (int i = Arrays.asList(row).indexOf(l) + 1; i < row.length; i++)
                    if (find(row[i], type) != null)
                        return find(row[i], type);
            }
        throw new IllegalStateException("no field " + label);
    }

    /** Presses Enter in the field, as the user does to commit it. */
    public static void enter(JComponent field)
    {
        field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
    }

    /** The item with this text in the menu (a JMenu or a JPopupMenu) or its submenus. */
    public static JMenuItem item(Component menu, String text)
    {
        JMenuItem found = lookup(menu, text);
        if (found == null)
            throw new IllegalStateException("no menu item " + text);
        return found;
    }

    private static JMenuItem lookup(Component menu, String text)
    {
        // A JMenu keeps its items in its popup, hence getMenuComponents. A JPopupMenu's items are
        // its plain children.
        for (Component c : menu instanceof JMenu m ? m.getMenuComponents() : ((Container) menu).getComponents())
        {
            // A submenu whose own text matches is returned itself before it is searched.
            JMenuItem found = c instanceof JMenuItem i && text.equals(i.getText()) ? i : c instanceof JMenu sub ? lookup(sub, text) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    /** The item of the main window's menu, as the user finds it. */
    public static JMenuItem menuItem(String menu, String item)
    {
        JMenuBar bar = app().getMainFrame().getJMenuBar();
        for (int i = 0; i < bar.getMenuCount(); i++)
            if (bar.getMenu(i).getText().equals(menu))
                return item(bar.getMenu(i), item);
        throw new IllegalStateException("no menu " + menu);
    }

    private static AbstractButton toolButton(ToolName tool)
    {
        for (Component c : find(app().getModelView().getMainPanel(), JToolBar.class).getComponents())
            if (c instanceof AbstractButton b && b.getAction() != null && tool.get().equals(b.getAction().getValue(Action.NAME)))
                return b;
        throw new IllegalStateException("no tool " + tool.get());
    }

    /** Picks the model view's toolbar tool, as the user does; its panel shows in the ribbon. */
    public static void tool(ToolName tool)
    {
        edt(() -> toolButton(tool).doClick());
        flush();
    }

    /**
     * Picks the tool (with null, the clicks go to the tool that is active) and clicks once at each
     * target, seen from eye through a perspective camera, as the user does in the model view; then
     * goes back to the select tool and the camera shown before.
     */
    public static void click(ToolName tool, Point3d eye, Point3d... targets)
    {
        edt(() -> {
            ModelView mv = app().getModelView();
            Camera shown = mv.getView().getCamera();
            Camera cam = new PerspectiveCamera();
            mv.getView().setCamera(cam);
            Component surface = surface(mv, tool);
            for (Point3d target : targets)
            {
                // Looking almost straight down, with the height difference over 99% of the
                // distance, z-up would be nearly parallel to the view direction, so y is taken as
                // up. Eye (0,0,10) to target (0,0,0): 10 > 9.9, so up is y.
                boolean down = Math.abs(eye.z - target.z) > 0.99 * eye.distance(target);
                cam.set(eye, target, down ? new Vector3d(0, 1, 0) : new Vector3d(0, 0, 1));
                // After the camera aims at the target, the target lies at the surface centre.
                click(surface, surface.getWidth() / 2, surface.getHeight() / 2);
            }
            mv.getView().setCamera(shown);
            if (tool != null)
                toolButton(ToolName.SELECT).doClick();
        });
        flush();
    }

    /** Like click, at each point (x, y) of the active level in the top view; then back to the view shown before. */
    public static void clickTop(ToolName tool, Point2d... points)
    {
        edt(() -> {
            ModelView mv = app().getModelView();
            ToolName[] views = { ToolName.TOP_VIEW, ToolName.FRONT_VIEW, ToolName.LEFT_VIEW, ToolName.PERSPECTIVE_VIEW };
            ToolName shown = ToolName.PERSPECTIVE_VIEW;
            // The shown view is recognised by camera identity. If none of the four matches, the
            // perspective view is restored.
            for (int i = 0; i < views.length; i++)
                if (mv.getView().getCamera() == mv.getCamera(i))
                    shown = views[i];
            toolButton(ToolName.TOP_VIEW).doClick();
            Component surface = surface(mv, tool);
            double z = data().activeFloor().getWorkingZ().get(SI.METER);
            // Sizing the view to the surface makes worldToScreen give pixels on this surface.
            mv.getView().setSize(surface.getWidth(), surface.getHeight());
            for (Point2d p : points)
            {
                Point3d s = mv.getView().worldToScreen(new Point3d(p.x, p.y, z));
                click(surface, (int) Math.round(s.x), (int) Math.round(s.y));
            }
            if (tool != null)
                toolButton(ToolName.SELECT).doClick();
            toolButton(shown).doClick();
        });
        flush();
    }

    /** The view's drawing surface, sized, with the tool picked. */
    private static Component surface(ModelView mv, ToolName tool)
    {
        Component surface = mv.getRenderComp();
        // A surface not yet laid out, under 10 px wide, gets 600 × 600 so the centre and projected
        // points land on it.
        if (surface.getWidth() < 10)
            surface.setSize(600, 600);
        if (tool != null)
            toolButton(tool).doClick();
        return surface;
    }

    /** Presses the left button at (x0, y0) on c, drags to (x1, y1) and lets go there. */
    public static void drag(Component c, int x0, int y0, int x1, int y1)
    {
        for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_RELEASED })
            c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK,
                    id == MouseEvent.MOUSE_PRESSED ? x0 : x1, id == MouseEvent.MOUSE_PRESSED ? y0 : y1, 1, false, MouseEvent.BUTTON1));
    }

    private static void click(Component surface, int x, int y)
    {
        // The pointer moves there with no button down before press and release. No MOUSE_CLICKED
        // event is sent.
        for (int id : new int[] { MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
            surface.dispatchEvent(new MouseEvent(surface, id, System.currentTimeMillis(),
                    id == MouseEvent.MOUSE_MOVED ? 0 : InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
    }
}
