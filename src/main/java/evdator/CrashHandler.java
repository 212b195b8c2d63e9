package evdator;

import java.io.File;
import java.util.function.Consumer;

import thunderheadeng.gui.Application;

import evdator.data.EvdatorData;
import evdator.io.EvdatorIO;

/**
 * Told of each crash once its log is written: a model with unsaved changes is written to a
 * recovery file in the backup folder of the application's data folder.
 */
public class CrashHandler implements Consumer<Throwable>
{
    public static final CrashHandler INSTANCE = new CrashHandler();

    private CrashHandler()
    {
    }

    @Override
    public void accept(Throwable t)
    {
        EvdatorData md = EvdatorApp.getAppData();
        // Only a model with unsaved changes is written; otherwise the crash is left alone.
        if (md == null || !md.modified)
            return;
        // Only the last extension is dropped: "/m/plan.v2.dat" gives "plan.v2". A name with no dot
        // is kept whole.
        String name = md.filename == null ? "untitled" : new File(md.filename).getName().replaceFirst("\\.[^.]*$", "");
        File file = new File(new File(Application.getAppDataDir(Version.NAME), "backup"), name + ".recovered." + Version.FN_EXTENSION);
        try
        {
            // Creates the backup folder if it is missing; a failure here shows up when the write
            // fails.
            file.getParentFile().mkdirs();
            EvdatorIO.writeModel(file.getPath(), md);
            System.err.println("The model was saved to " + file);
        }
        catch (Throwable e)
        {
            // Any failure, an Error too, is only printed, so handling a crash never throws.
            System.err.println("Could not save the model after the crash: " + e);
        }
    }
}
