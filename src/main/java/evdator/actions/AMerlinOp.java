/*
 * Holds the enabled state that commands share and tells property listeners when it changes. Also
 * offers commands a helper that runs a read-only model task under the model's read lock. Called on
 * the event thread with a display, the helper runs the task on a worker thread behind an
 * application-modal wait dialog; otherwise it runs the task inline. A failure becomes an error
 * message and an empty result.
 */
package evdator.actions;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Optional;
import java.util.concurrent.Callable;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

import thunderheadeng.util.CancelledException;
import thunderheadeng.util.Nullable;
import thunderheadeng.util.TaskProgress;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.gui.guiUtil;

/**
 * Base of every command. Its enabled state is shown by the {@link UIHook}s that wrap it; it is run
 * through {@link UIHook#run}, on the event dispatch thread.
 */
public abstract class AMerlinOp implements MerlinOp
{
    private final PropertyChangeSupport d_listeners = new PropertyChangeSupport(this);
    private boolean d_enabled = true;

    public boolean isEnabled()
    {
        return d_enabled;
    }

    public void setEnabled(boolean enabled)
    {
        boolean old = d_enabled;
        d_enabled = enabled;
        // PropertyChangeSupport fires only when the old and new values differ, so setting the same
        // state notifies nobody.
        d_listeners.firePropertyChange("enabled", old, enabled);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        d_listeners.addPropertyChangeListener(listener);
    }

    /**
     * Runs a long task that only reads the model on a worker thread, under the read lock, while a
     * modal wait dialog blocks input. Returns the result, or empty if the task was cancelled or
     * failed (a failure is reported to the user).
     */
    protected <T> Optional<Nullable<T>> execLongReadTaskNoThrow(EvdatorApp app, EvdatorData md, String title, TaskProgress progress, Callable<T> task)
    {
        // One-slot arrays let the lambda, which can capture only effectively final locals, hand
        // back the result and any throwable.
        Object[] result = new Object[1];
        Throwable[] error = new Throwable[1];
        Runnable work = () ->
        {
            try (EvdatorData.ReadLock lock = md.lockRead())
            {
                result[0] = task.call();
            }
            catch (Throwable t)
            {
                error[0] = t;
            }
        };

        // Off the event thread, or with no display, there is no dialog to block on, so the task
        // runs on the calling thread.
        if (!EventQueue.isDispatchThread() || GraphicsEnvironment.isHeadless())
            work.run();
        else
        {
            Window owner = app == null ? null : app.getMainFrame();
            JDialog dlg = new JDialog(owner, title, JDialog.ModalityType.APPLICATION_MODAL);
            // The user can't close the wait dialog; it ends only when the worker disposes it.
            dlg.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            JProgressBar bar = new JProgressBar();
            bar.setIndeterminate(true);
            JPanel pane = new JPanel(new BorderLayout(0, 8));
            pane.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
            pane.add(new JLabel(title), BorderLayout.NORTH);
            pane.add(bar, BorderLayout.CENTER);
            dlg.setContentPane(pane);
            dlg.pack();
            dlg.setLocationRelativeTo(owner);

            Thread worker = new Thread(() ->
            {
                work.run();
                // Dispose is posted to the event thread once the task is done, which lets the
                // blocking setVisible below return.
                EventQueue.invokeLater(dlg::dispose);
            }, title);
            // A daemon thread does not keep the JVM alive if the task is still running at exit.
            worker.setDaemon(true);
            worker.start();
            // On a modal dialog, setVisible blocks here while still pumping events until the
            // dialog is disposed.
            dlg.setVisible(true);
            try
            {
                // Joining makes the worker's writes to result and error visible to this thread
                // before they are read.
                worker.join();
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag for callers and treats the run as having no result.
                Thread.currentThread().interrupt();
                return Optional.empty();
            }
        }

        // A cancellation is not a failure, so it returns empty without a message.
        if (error[0] instanceof CancelledException)
            return Optional.empty();
        if (error[0] != null)
        {
            guiUtil.showError(app, title, String.format(Intl.intl("%s failed."), title), error[0]);
            return Optional.empty();
        }
        @SuppressWarnings("unchecked")
        T val = (T) result[0];
        // The Nullable wrapper tells a task that returned null apart from the empty result that
        // marks cancel or failure.
        return Optional.of(new Nullable<>(val));
    }
}
