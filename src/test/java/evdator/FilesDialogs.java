package evdator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import thunderheadeng.gui.guiDialog;

/**
 * Answers the modal dialogs a command opens, in the order they open; a dialog no answer was given
 * for is closed and fails the test, so no test leaves one open.
 */
final class FilesDialogs
{
    private FilesDialogs()
    {
    }

    @SafeVarargs
    static void answer(TestApp.EdtRunnable r, Consumer<JDialog>... answers)
    {
        Set<Window> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        List<String> titles = new ArrayList<>();
        AtomicBoolean done = new AtomicBoolean();
        AtomicReference<RuntimeException> failure = new AtomicReference<>();
        Thread watcher = new Thread(() -> {
            int next = 0;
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
                    JDialog d = found.get();
                    if (d != null)
                    {
                        seen.add(d);
                        titles.add(d.getTitle());
                        Consumer<JDialog> a = next < answers.length ? answers[next] : null;
                        next++;
                        SwingUtilities.invokeLater(() -> {
                            try
                            {
                                if (a != null)
                                    a.accept(d);
                            }
                            catch (RuntimeException e)
                            {
                                failure.compareAndSet(null, e);
                            }
                            if (d.isShowing())
                                d.dispose();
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
        if (failure.get() != null)
            throw new AssertionError("answering the dialogs " + titles, failure.get());
        assertEquals(answers.length, titles.size(), "dialogs shown: " + titles);
    }

    /** Just closes the dialog. */
    static final Consumer<JDialog> CLOSE = d -> {};

    /** Picks the file in a file chooser. */
    static Consumer<JDialog> file(File f)
    {
        return d -> {
            JFileChooser fc = find(d, JFileChooser.class);
            fc.setSelectedFile(f);
            fc.approveSelection();
        };
    }

    /** Presses an option (JOptionPane.YES_OPTION, NO_OPTION, ...) of a message or confirm dialog. */
    static Consumer<JDialog> option(int value)
    {
        return d -> find(d, JOptionPane.class).setValue(value);
    }

    /** Does something in a dialog, then presses its OK button. */
    static Consumer<JDialog> ok(Consumer<guiDialog> fill)
    {
        return d -> {
            fill.accept((guiDialog) d);
            ((guiDialog) d).getButton(guiDialog.OK).doClick();
        };
    }

    static <T> T find(Component c, Class<T> type)
    {
        if (type.isInstance(c))
            return type.cast(c);
        if (c instanceof Container cont)
            for (Component child : cont.getComponents())
            {
                T t = find(child, type);
                if (t != null)
                    return t;
            }
        return null;
    }
}
