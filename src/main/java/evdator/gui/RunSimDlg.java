/*
 * Shows a state line above a vertical split of two read-only monospaced panes: the log above and
 * the warnings below. Every public method passes its Swing work to ui. ui runs the work at once on
 * the event dispatch thread and queues it from any other thread, so calls from one worker thread
 * reach the panes in the order they were made. setState reads the run name that setTitleFromPath
 * stores, so the title should be set before the run is marked running.
 */
package evdator.gui;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Window;

import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;

import evdator.Intl;

/**
 * Shows the simulation runs: the commands and the engine's output in the log pane, its warnings and
 * errors in the warning pane, and the state of the run. Its methods may be called from any thread.
 */
public class RunSimDlg extends guiDialog
{
    private static final long serialVersionUID = 1L;

    public static final int STATE_WAITING = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_DONE = 2;
    public static final int STATE_FAILED = 3;

    private final JTextArea d_log = newPane(20);
    private final JTextArea d_warn = newPane(6);
    private final guiLabel d_state = new guiLabel("");
    private String d_name = "";

    public RunSimDlg(Window owner)
    {
        super(owner, Intl.intl("Run Simulation"), CLOSE);

        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, new JScrollPane(d_log), new JScrollPane(d_warn));
        // The log pane gets three quarters of any extra height.
        split.setResizeWeight(0.75);

        guiPanel panel = new guiPanel(new MigLayout("fill, insets 0", "[grow]", "[][grow]"));
        panel.add(d_state, "growx, wrap");
        panel.add(split, "grow");
        setDialogComponent(panel);
        setState(STATE_WAITING);
    }

    private static JTextArea newPane(int rows)
    {
        JTextArea pane = new JTextArea(rows, 90);
        pane.setEditable(false);
        // Keeps the current font size and switches only the family to monospaced.
        pane.setFont(new Font(Font.MONOSPACED, Font.PLAIN, pane.getFont().getSize()));
        return pane;
    }

    private static void ui(Runnable r)
    {
        if (EventQueue.isDispatchThread())
            r.run();
        else
            EventQueue.invokeLater(r);
    }

    private static void append(JTextArea pane, String line)
    {
        pane.append(line + "\n");
        // Moving the caret to the end scrolls the pane so the newest line stays in view.
        pane.setCaretPosition(pane.getDocument().getLength());
    }

    /** Names the run in the title, e.g. "house.prj". */
    public void setTitleFromPath(String path)
    {
        ui(() -> {
            // Written and read only inside ui, so it is touched only on the event dispatch thread.
            d_name = path;
            setTitle(String.format(Intl.intl("Run Simulation - %s"), path));
        });
    }

    public void printToLog(String line)
    {
        ui(() -> append(d_log, line));
    }

    public void printToWarn(String line)
    {
        ui(() -> append(d_warn, line));
    }

    /** One of the STATE_ constants. */
    public void setState(int state)
    {
        // Any unknown value, like STATE_WAITING, shows "Waiting...".
        ui(() -> d_state.setText(switch (state)
        {
            case STATE_RUNNING -> String.format(Intl.intl("Running %s..."), d_name);
            case STATE_DONE -> Intl.intl("Finished.");
            case STATE_FAILED -> Intl.intl("Finished with errors; see the warnings below.");
            default -> Intl.intl("Waiting...");
        }));
    }
}
