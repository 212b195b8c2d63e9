package thunderheadeng.gui;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.Timer;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

/**
 * Autosave and backup copies of the open model. While the model is modified, the handler writes it
 * every autosave period to an autosave file; a model file that is opened is first copied to a
 * backup file. Both go to the backup folder: the custom one when chosen, else "backup" in the
 * app-data folder.
 */
public class ModelBackup
{
    public static final UnitDouble DEF_AUTOSAVE_PERIOD = new UnitDouble(10, NonSI.MINUTE);

    /** Writes the current model to a file. */
    public interface IHandler
    {
        void save(File file) throws IOException;
    }

    private final String d_appName, d_ext;
    private final IHandler d_handler;
    private final Timer d_timer;
    private String d_filename, d_customDir;
    private boolean d_autosave, d_backup, d_useCustomDir, d_modified;

    public ModelBackup(String appName, String ext, IHandler handler)
    {
        d_appName = appName;
        d_ext = ext;
        d_handler = handler;
        d_timer = new Timer(periodMs(DEF_AUTOSAVE_PERIOD), e -> autosave());
        d_timer.setRepeats(true);
    }

    private static int periodMs(UnitDouble period)
    {
        return (int) Math.max(1000, Math.min(Integer.MAX_VALUE, period.get(SI.SECOND) * 1000));
    }

    public void setAutosavePeriod(UnitDouble period)
    {
        int ms = periodMs(period);
        d_timer.setDelay(ms);
        d_timer.setInitialDelay(ms);
        if (d_timer.isRunning())
            d_timer.restart();
    }

    public void setAutosaveEnabled(boolean enabled)
    {
        d_autosave = enabled;
        updateTimer();
    }

    public void setBackupEnabled(boolean enabled)
    {
        d_backup = enabled;
    }

    public void setUseCustomBackupDir(boolean use)
    {
        d_useCustomDir = use;
    }

    public void setCustomBackupDir(String dir)
    {
        d_customDir = dir;
    }

    /** The file of the model (null when untitled); a newly named existing file is backed up. */
    public void setFilename(String filename)
    {
        boolean changed = filename != null && !filename.equals(d_filename);
        d_filename = filename;
        if (changed && d_backup && new File(filename).isFile())
            backup(new File(filename));
    }

    public void setModified(boolean modified)
    {
        boolean saved = d_modified && !modified;
        d_modified = modified;
        updateTimer();
        if (saved)
            autosaveFile().delete();
    }

    private void updateTimer()
    {
        if (d_autosave && d_modified)
        {
            if (!d_timer.isRunning())
                d_timer.start();
        }
        else
            d_timer.stop();
    }

    private File backupDir()
    {
        if (d_useCustomDir && d_customDir != null && !d_customDir.isEmpty())
            return new File(d_customDir);
        return new File(Application.getAppDataDir(d_appName), "backup");
    }

    private String baseName()
    {
        if (d_filename == null)
            return "untitled";
        String n = new File(d_filename).getName();
        int dot = n.lastIndexOf('.');
        return dot > 0 ? n.substring(0, dot) : n;
    }

    private File autosaveFile()
    {
        return new File(backupDir(), baseName() + ".autosave." + d_ext);
    }

    private void autosave()
    {
        if (!d_modified)
            return;
        File f = autosaveFile();
        try
        {
            Files.createDirectories(f.getParentFile().toPath());
            d_handler.save(f);
        }
        catch (IOException | RuntimeException e)
        {
            System.err.println("Autosave to " + f + " failed: " + e);
        }
    }

    private void backup(File file)
    {
        File dest = new File(backupDir(), baseName() + ".backup." + d_ext);
        try
        {
            Files.createDirectories(dest.getParentFile().toPath());
            Files.copy(file.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e)
        {
            System.err.println("Backup of " + file + " to " + dest + " failed: " + e);
        }
    }
}
