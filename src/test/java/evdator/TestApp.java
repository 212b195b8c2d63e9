package evdator;

import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import evdator.actions.MerlinOp;
import evdator.actions.New;
import evdator.actions.UIHook;
import evdator.data.EvdatorData;

/**
 * The program as the tests run it: one EvdatorApp built through its own test start (behind the
 * licence) on the Swing thread, shared by every test of the run, and the ways to drive it.
 */
public final class TestApp
{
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

    /** Lets what the Swing thread has queued run. */
    public static void flush()
    {
        edt(() -> {});
        edt(() -> {});
    }

    /**
     * Answers the next modal dialog that opens while {@code r} runs on the Swing thread: once it
     * shows, {@code answer} runs on it (e.g. fills a field and presses OK) and the dialog is closed.
     */
    public static void withDialog(EdtRunnable r, java.util.function.Consumer<JDialog> answer)
    {
        Thread watcher = new Thread(() -> {
            for (int i = 0; i < 400; i++)
            {
                AtomicReference<JDialog> found = new AtomicReference<>();
                try
                {
                    SwingUtilities.invokeAndWait(() -> {
                        for (Window w : Window.getWindows())
                            if (w instanceof JDialog d && d.isShowing() && d.isModal())
                                found.set(d);
                    });
                    if (found.get() != null)
                    {
                        SwingUtilities.invokeLater(() -> {
                            answer.accept(found.get());
                            if (found.get().isShowing())
                                found.get().dispose();
                        });
                        return;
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
        edt(r);
    }
}
