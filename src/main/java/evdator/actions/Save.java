package evdator.actions;

import java.io.File;
import java.io.IOException;

import javafx.stage.FileChooser;

import thunderheadeng.gui.guiJFXFileChooser;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.Version;
import evdator.data.EvdatorData;
import evdator.gui.guiUtil;
import evdator.io.EvdatorIO;

/**
 * Saves the model to its file, asking for a file name if it has none yet.
 */
public class Save extends AMerlinOp
{
    public static final UIHook UI_HOOK = new UIHook(new Save(), Intl.intl("&Save,S,Save the model,Save the model"));

    public static final FileChooser.ExtensionFilter FILTER = new FileChooser.ExtensionFilter(
            String.format(Intl.intl("%s Model (*.%s)"), Version.NAME, Version.FN_EXTENSION), "*." + Version.FN_EXTENSION);

    @Override
    public void run(EvdatorApp app, EvdatorData md)
    {
        saveToFile(app, md, false);
    }

    /**
     * Writes the model and clears its modified flag.
     *
     * @param saveAs asks for a new file name even if the model has one
     * @return false if the user cancelled or the file could not be written
     */
    public static boolean saveToFile(EvdatorApp app, EvdatorData md, boolean saveAs)
    {
        String fn = md.filename;
        // A save-as, or a model that has never been saved, asks for a file name; otherwise the
        // model's own name is reused.
        if (saveAs || fn == null)
        {
            String initName = fn != null ? fn : Intl.intl("untitled") + "." + Version.FN_EXTENSION;
            guiJFXFileChooser chooser = new guiJFXFileChooser(initName, MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF), null,
                    false, false, false, new FileChooser.ExtensionFilter[] { FILTER });
            File f = chooser.showSaveDialog();
            // A cancelled dialog writes nothing and leaves the model's name and modified flag as
            // they were.
            if (f == null)
                return false;
            MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getParent());
            fn = f.getAbsolutePath();
            // The extension is added only when missing, compared without case, so a name already
            // ending in it in capitals is kept as typed.
            if (!fn.toLowerCase().endsWith("." + Version.FN_EXTENSION))
                fn += "." + Version.FN_EXTENSION;
        }

        // The finally below ends the wait cursor even when the write fails.
        app.beginWaitCursor();
        try
        {
            EvdatorIO.writeModel(fn, md);
        }
        catch (IOException e)
        {
            guiUtil.showError(app, Intl.intl("Save Error"), String.format(Intl.intl("Could not save %s."), fn), e);
            // On failure the model keeps its old file name, so a failed save-as does not point the
            // model at the new file.
            return false;
        }
        finally
        {
            app.endWaitCursor();
        }

        // Both events go out in one batch: the explicit MODIFIED_CHANGED keeps the model clean.
        md.pauseUpdates();
        md.filename = fn;
        md.modified = false;
        md.getEvents().changed(md, EvdatorData.MODIFIED_CHANGED);
        md.getEvents().changed(md, EvdatorData.MODEL_SAVED);
        md.resumeUpdates();
        return true;
    }
}
