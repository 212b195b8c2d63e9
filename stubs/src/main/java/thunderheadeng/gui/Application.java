package thunderheadeng.gui;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import thunderheadeng.util.TeciProps;

/**
 * Base of a desktop application: the main frame and the other frames, the preferences (an XML file
 * in the app-data folder; system property {@code appdata.dir} names another folder), the install
 * folder (system property {@code install.dir}, else the working folder), native libraries and the
 * wait cursor. The constructor loads the libraries and the preferences before the subclass body
 * runs, and shows the main frame once the construction on the Swing thread is done.
 */
public class Application
{
    private static final String THEME_PREF = "Theme.LaFPackageName";

    private static Application s_app;

    protected TeciProps d_props;

    private final String d_name;
    private final boolean d_safeMode;
    private final JFrame d_mainFrame;
    private final List<JFrame> d_frames = new ArrayList<>();
    private final List<JPanel> d_viewToolbars = new ArrayList<>();
    private final ResourcePaths d_resourcePaths;
    private JFrame d_activeFrame;
    private int d_waitDepth;
    private boolean d_quitting;

    /**
     * @param splash the splash image (not shown by this base)
     * @param options not used by this base
     */
    public Application(String name, String[] args, URL splash, int options)
    {
        s_app = this;
        d_name = name;
        d_safeMode = Arrays.asList(args).contains("-safemode");

        loadLibraries();
        readPreferences();
        ThemeChooserMenu.applyTheme(d_props.getProperty(THEME_PREF));

        d_mainFrame = new JFrame(name);
        d_mainFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        d_mainFrame.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                quit(true);
            }
        });
        d_mainFrame.setSize(1280, 860);
        d_mainFrame.setLocationRelativeTo(null);
        track(d_mainFrame);
        d_resourcePaths = new ResourcePaths(this, new String[0]);

        // runs after the constructor of the subclass when that runs on the Swing thread
        SwingUtilities.invokeLater(() -> {
            if (!d_quitting)
                d_mainFrame.setVisible(true);
        });
    }

    public static Application getApp()
    {
        return s_app;
    }

    /** Folder of the preferences of the named application. */
    public static String getAppDataDir(String appName)
    {
        String dir = System.getProperty("appdata.dir");
        if (dir != null && !dir.isEmpty())
            return new File(dir).getAbsolutePath();
        return new File(System.getProperty("user.home"), "." + appName).getAbsolutePath();
    }

    private static File prefsFile(String appName)
    {
        return new File(getAppDataDir(appName), appName + ".prefs.xml");
    }

    /** The stored preferences of the named application (empty when none are stored). */
    public static TeciProps loadPreferences(String appName) throws IOException
    {
        TeciProps props = new TeciProps();
        File f = prefsFile(appName);
        if (f.isFile())
        {
            try (InputStream in = new FileInputStream(f))
            {
                props.loadFromXML(in);
            }
        }
        return props;
    }

    public static boolean isDebug()
    {
        return Boolean.getBoolean("debug");
    }

    public boolean isDev()
    {
        return Boolean.getBoolean("dev");
    }

    /** Loads the native libraries; subclasses load theirs with {@link #loadLib}. */
    protected void loadLibraries()
    {
    }

    /** Loads a library from java.library.path. FreeImage is skipped: nothing in Java calls it. */
    public void loadLib(String name)
    {
        if (name.startsWith("FreeImage"))
            return;
        System.loadLibrary(name);
    }

    /** Loads the library, or the alternative one when the first is not there. */
    public void loadLib(String name, String alternative)
    {
        try
        {
            loadLib(name);
        }
        catch (UnsatisfiedLinkError e)
        {
            loadLib(alternative);
        }
    }

    public TeciProps getPrefs()
    {
        return d_props;
    }

    public void setPreference(String key, String value)
    {
        d_props.setProperty(key, value);
    }

    /** Reads the preferences file; started with -safemode, the safe-mode settings are applied on top. */
    public void readPreferences()
    {
        try
        {
            d_props = loadPreferences(d_name);
        }
        catch (IOException e)
        {
            System.err.println("Could not read the preferences: " + e);
            d_props = new TeciProps();
        }
        if (d_safeMode)
            loadSafeModeProps(d_props);
    }

    /** Settings that avoid optional features; subclasses add theirs. */
    protected void loadSafeModeProps(TeciProps props)
    {
    }

    public void savePreferences()
    {
        File f = prefsFile(d_name);
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f))
        {
            d_props.storeToXML(out, null);
        }
        catch (IOException e)
        {
            System.err.println("Could not save the preferences to " + f + ": " + e);
        }
    }

    public String getInstallDir()
    {
        String dir = System.getProperty("install.dir");
        return new File(dir != null && !dir.isEmpty() ? dir : System.getProperty("user.dir")).getAbsolutePath();
    }

    public ResourcePaths getResourcePaths()
    {
        return d_resourcePaths;
    }

    public JFrame getMainFrame()
    {
        return d_mainFrame;
    }

    /** The frame the user worked in last (the main frame when that one is gone). */
    public JFrame getActiveFrame()
    {
        return d_activeFrame != null && d_activeFrame.isDisplayable() ? d_activeFrame : d_mainFrame;
    }

    /** Adds a frame to the application's windows: it can become the active frame and closes on quit. */
    public void addFrame(JFrame frame)
    {
        if (!d_frames.contains(frame))
            track(frame);
    }

    private void track(JFrame frame)
    {
        d_frames.add(frame);
        frame.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowActivated(WindowEvent e)
            {
                d_activeFrame = frame;
            }

            @Override
            public void windowClosed(WindowEvent e)
            {
                if (frame != d_mainFrame)
                    d_frames.remove(frame);
            }
        });
        if (d_waitDepth > 0)
            frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    /** Tool bar panels of the views share one height. */
    public void registerHorizontalViewToolbar(JPanel toolbar)
    {
        d_viewToolbars.add(toolbar);
        int h = 0;
        for (JPanel p : d_viewToolbars)
            h = Math.max(h, p.getPreferredSize().height);
        for (JPanel p : d_viewToolbars)
            p.setPreferredSize(new Dimension(p.getPreferredSize().width, h));
    }

    public void beginWaitCursor()
    {
        if (d_waitDepth++ == 0)
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    public void endWaitCursor()
    {
        if (d_waitDepth > 0 && --d_waitDepth == 0)
            setCursor(Cursor.getDefaultCursor());
    }

    private void setCursor(Cursor c)
    {
        for (JFrame f : new ArrayList<>(d_frames))
            f.setCursor(c);
    }

    public void error(String title, String msg)
    {
        JOptionPane.showMessageDialog(getActiveFrame(), msg, title, JOptionPane.ERROR_MESSAGE);
    }

    /** Saves the preferences, closes every frame and ends the program. */
    public void quit(boolean allowCancel)
    {
        d_quitting = true;
        savePreferences();
        for (JFrame f : new ArrayList<>(d_frames))
            f.dispose();
        System.exit(0);
    }
}
