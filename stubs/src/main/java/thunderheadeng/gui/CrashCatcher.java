// Stand-in for the crash reporter: it writes crash logs to a local folder and shows where they are;
// it sends nothing anywhere.
package thunderheadeng.gui;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/** Catches uncaught exceptions and writes a crash log with the recent user actions. */
public final class CrashCatcher
{
    /** Whether the user is told where the crash log was written. */
    public static final TypedProp<Boolean> PROP_INFO_NAG = TypedProps.newProp("CrashCatcher.infoNag", true);

    private static final int MAX_ACTIONS = 50;
    private static final Deque<String> s_actions = new ArrayDeque<>();
    private static String s_app = "app", s_version = "";
    private static int s_maxLogs = 3;
    private static boolean s_reporting;

    private CrashCatcher() {}

    /**
     * Installs the handler of uncaught exceptions. handler is told of each crash after its log is
     * written; params adds lines to the log; at most maxLogs logs are kept.
     */
    public static void install(String app, String version, Consumer<Throwable> handler,
            Supplier<Map<String, String>> params, int maxLogs)
    {
        s_app = app;
        s_version = version;
        s_maxLogs = Math.max(1, maxLogs);
        Thread.setDefaultUncaughtExceptionHandler((thread, t) -> {
            File log = writeLog(thread, t, params);
            if (handler != null)
                handler.accept(t);
            tell(log);
        });
    }

    /** Remembers a user action for the next crash log. */
    public static void logAction(String action)
    {
        synchronized (s_actions)
        {
            if (s_actions.size() == MAX_ACTIONS)
                s_actions.removeFirst();
            s_actions.addLast(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + action);
        }
    }

    private static File writeLog(Thread thread, Throwable t, Supplier<Map<String, String>> params)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.printf("%s %s crashed on %s in thread %s%n", s_app, s_version, new Date(), thread.getName());
        pw.printf("Java %s, %s %s%n", System.getProperty("java.version"), System.getProperty("os.name"),
                System.getProperty("os.version"));
        if (params != null)
        {
            try
            {
                params.get().forEach((k, v) -> pw.printf("%s: %s%n", k, v));
            }
            catch (RuntimeException e)
            {
                pw.println("(parameters unavailable: " + e + ")");
            }
        }
        pw.println("Recent actions:");
        synchronized (s_actions)
        {
            s_actions.forEach(a -> pw.println("  " + a));
        }
        t.printStackTrace(pw);
        pw.flush();
        System.err.print(sw);

        File dir = new File(Application.getAppDataDir(s_app), "crash");
        File log = new File(dir, "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date()) + ".log");
        try
        {
            Files.createDirectories(dir.toPath());
            Files.writeString(log.toPath(), sw.toString(), StandardCharsets.UTF_8);
            File[] logs = dir.listFiles((d, n) -> n.startsWith("crash-") && n.endsWith(".log"));
            if (logs != null && logs.length > s_maxLogs)
            {
                Arrays.sort(logs);
                for (int i = 0; i < logs.length - s_maxLogs; i++)
                    logs[i].delete();
            }
            return log;
        }
        catch (IOException e)
        {
            System.err.println("Could not write the crash log: " + e);
            return null;
        }
    }

    private static void tell(File log)
    {
        Application app = Application.getApp();
        if (log == null || app == null || !Boolean.TRUE.equals(app.getPrefs().get(PROP_INFO_NAG)) || s_reporting)
            return;
        SwingUtilities.invokeLater(() -> {
            s_reporting = true;
            try
            {
                JOptionPane.showMessageDialog(app.getActiveFrame(),
                        String.format("An unexpected error occurred. A report was written to:%n%s", log.getAbsolutePath()),
                        s_app + " Error", JOptionPane.ERROR_MESSAGE);
            }
            finally
            {
                s_reporting = false;
            }
        });
    }
}
