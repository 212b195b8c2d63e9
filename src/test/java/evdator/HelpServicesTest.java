package evdator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Desktop;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import thunderheadeng.gui.Application;

import evdator.data.EvdatorData;

class HelpServicesTest
{
    /** J66: Help > Evdator User Manual, the first item (the other links follow), hands on the manual of this version. */
    @Test
    void userManualLink()
    {
        // Index 6 is Help in the menu order StartTest asserts, so moving a menu breaks this.
        JMenu help = TestApp.app().getMainFrame().getJMenuBar().getMenu(6);
        assertEquals(List.of("Evdator User Manual", "CONTAM Documentation", "Support Site"),
                List.of(help.getItem(0).getText(), help.getItem(1).getText(), help.getItem(2).getText()));
        assertEquals("https://docs.product.example/2025-1/user-manual/", link("Evdator User Manual"));
    }

    /** J67: Help > CONTAM Documentation and Support Site hand on their links. */
    @Test
    void docsAndSupportLinks()
    {
        assertEquals("https://www.nist.gov/services-resources/software/contam", link("CONTAM Documentation"));
        assertEquals("https://support.vendor.example/", link("Support Site"));
    }

    /** J68: Help > License shows the activation dialog, which tells that the product can not be licensed. */
    @Test
    void licenseDialogRefuses()
    {
        List<String> texts = new ArrayList<>();
        TestApp.answer(() -> item("License...").doClick(), dlg -> texts.addAll(TestApp.texts(dlg)));
        assertTrue(texts.stream().anyMatch(t -> t.contains("no licence")), texts.toString());
        assertFalse(EvdatorLM.getInstance().isAuthorized());
        assertFalse(EvdatorLM.startFromPrefs(EvdatorLM.getInstance(), TestApp.app().getPrefs()));
    }

    /** J69: Help > Check for Updates finds no newer version, offline. */
    @Test
    void checkForUpdatesFindsNone()
    {
        List<JLabel> labels = new ArrayList<>();
        TestApp.answer(() -> item("Check for Updates...").doClick(), dlg -> labels.addAll(TestApp.all(dlg, JLabel.class)));
        long end = System.currentTimeMillis() + 10_000;
        // The update check finishes asynchronously. The label is polled on the Swing thread for up
        // to 10 s while it still reads "Checking...", flushing the queue each round.
        while (TestApp.call(() -> labels.get(0).getText()).startsWith("Checking") && System.currentTimeMillis() < end)
            TestApp.flush();
        assertEquals("No update is available. You are running version 2025.1.0728.", TestApp.call(() -> labels.get(0).getText()));
    }

    /** J70: Help > Save Output Log writes what the program printed to the chosen file. */
    @Test
    void saveOutputLog(@TempDir File dir) throws Exception
    {
        // Starts the program before the marker is printed.
        TestApp.app();
        // nanoTime makes the marker unique per run, so an older log cannot satisfy the check.
        String marker = "output log marker " + System.nanoTime();
        System.out.println(marker);
        File file = new File(dir, "log.txt");
        TestApp.answer(() -> item("Save Output Log...").doClick(), TestApp.file(file));
        assertTrue(Files.readString(file.toPath()).contains(marker));
    }

    /** J71: Help > About shows the revision, the licence, the memory and the graphics information. */
    @Test
    void aboutDialog()
    {
        List<String> texts = new ArrayList<>();
        TestApp.answer(() -> item("About...").doClick(), dlg -> texts.addAll(TestApp.texts(dlg)));
        String all = String.join("\n", texts);
        for (String part : new String[] { "Revision: 2025.1.0728", "no licence", "Java Max Memory", "GPU Information" })
            assertTrue(all.contains(part), part + " in " + all);
    }

    /**
     * J72: a crash on the Swing thread (Ctrl+Alt+F6) writes a crash log with the model's state, saves
     * the unsaved model to a recovery file and tells the user; the worker crash keys are bound to
     * ops that throw.
     */
    @Test
    void crashIsLoggedAndModelRecovered() throws Exception
    {
        EvdatorData md = TestApp.newModel();
        TestModels.rectRoom(0, 0, 3, 3);
        // The room leaves the model unsaved, which the recovery file and the "Model modified:
        // true" log line depend on.
        assertTrue(md.modified);
        File appData = new File(Application.getAppDataDir("Evdator"));
        File recovered = new File(appData, "backup/untitled.recovered." + Version.FN_EXTENSION);
        // Removed first so the length check below sees only a file this crash wrote. The result is
        // ignored because the file may not exist.
        recovered.delete();
        // New crash logs are found as the difference from this snapshot.
        List<File> logsBefore = logs(appData);

        JRootPane root = TestApp.app().getMainFrame().getRootPane();
        Action awtCrash = binding(root, EvdatorApp.AWT_CRASH_ACCEL);
        // Queued instead of run through TestApp.edt, whose call would catch the crash's exception
        // and rethrow it here. This way the exception stays on the Swing thread for the program to
        // handle.
        javax.swing.SwingUtilities.invokeLater(() -> awtCrash.actionPerformed(null));
        JDialog told = null;
        // Polls up to 200 × 50 ms = 10 s for a showing dialog that holds a JOptionPane.
        for (int i = 0; i < 200 && told == null; i++)
        {
            Thread.sleep(50);
            told = TestApp.call(() -> {
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog d && d.isShowing() && !TestApp.all(d, JOptionPane.class).isEmpty())
                        return d;
                return null;
            });
        }
        assertTrue(told != null, "no crash message");
        JDialog dlg = told;
        assertTrue(TestApp.call(() -> String.valueOf(TestApp.all(dlg, JOptionPane.class).get(0).getMessage())).contains("crash"));
        // Nothing else closes this dialog, since it was not opened through TestApp.answer.
        TestApp.edt(dlg::dispose);

        List<File> logs = logs(appData);
        logs.removeAll(logsBefore);
        assertEquals(1, logs.size());
        String log = Files.readString(logs.get(0).toPath());
        assertTrue(log.contains("Model modified: true") && log.contains("Memory max (MB)") && log.contains("AWTCrashAction"), log);
        assertTrue(recovered.length() > 0);

        // Run through TestApp.edt, so what these actions throw reaches assertThrows through call.
        for (KeyStroke key : new KeyStroke[] { EvdatorApp.WORKER_CRASH_ACCEL, EvdatorApp.WORKER_AWT_CRASH_ACCEL })
            assertThrows(RuntimeException.class, () -> TestApp.edt(() -> binding(root, key).actionPerformed(null)));
    }

    private static Action binding(JRootPane root, KeyStroke key)
    {
        return root.getActionMap().get(root.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(key));
    }

    private static List<File> logs(File appData)
    {
        File[] files = new File(appData, "crash").listFiles();
        // listFiles gives null when the crash folder does not exist yet; that counts as no logs.
        return files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
    }

    /** Runs a Help menu item and gives the link it handed on (printed where no browser is known). */
    private static String link(String name)
    {
        // Where a browser can be opened the link goes there and is not printed, so the test is
        // skipped.
        assumeFalse(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE), "would open a browser");
        TestApp.app();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush, so the printed line is in the buffer when the click returns.
        System.setOut(new PrintStream(printed, true));
        try
        {
            TestApp.edt(() -> item(name).doClick());
        }
        finally
        {
            // Restored in finally, so a failing click cannot leave System.out redirected for later
            // tests.
            System.setOut(out);
        }
        // (?s) lets .* span lines, and being greedy it drops everything up to the last "Open link:
        // ". For example, "a\nOpen link: xyz\n" gives "xyz".
        return printed.toString().replaceFirst("(?s)^.*Open link: ", "").trim();
    }

    private static JMenuItem item(String name)
    {
        return TestApp.menuItem("Help", name);
    }
}
