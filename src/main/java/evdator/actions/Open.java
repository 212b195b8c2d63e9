package evdator.actions;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import thunderheadeng.gui.WarningDlg;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.util.CancelledException;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.data.EvdatorData;
import evdator.gui.guiUtil;
import evdator.io.EvdatorIO;
import evdator.io.EvdatorOIS;
import evdator.io.IInputStreamFeatureHandler;
import evdator.mv.ModelView;

/**
 * Opens a model file in place of the current model.
 */
public class Open extends AMerlinOp
{
    public static final UIHook UI_HOOK = new UIHook(new Open(), Intl.intl("&Open...,O,Open a model file,Open a model file"));

    @Override
    public void run(EvdatorApp app, EvdatorData md)
    {
        // If the user cancels the save prompt, nothing is opened.
        if (!app.promptSaveIfModified())
            return;
        guiJFXFileChooser chooser = new guiJFXFileChooser(null, MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF), null, true, true, false,
                new javafx.stage.FileChooser.ExtensionFilter[] { Save.FILTER });
        File f = chooser.showOpenDialog();
        if (f == null)
            return;
        // The chosen file's folder is remembered even if the open then fails.
        MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getParent());
        open(app, md, f.getAbsolutePath());
    }

    /**
     * Reads a model file through the features' stream handlers, puts it in place of the current
     * model and shows the warnings the reading gave.
     */
    public static void open(EvdatorApp app, EvdatorData md, String fn)
    {
        Collection<IInputStreamFeatureHandler> handlers = app.getComponents(IInputStreamFeatureHandler.class);
        EvdatorIO.OpenResult result;
        app.beginWaitCursor();
        try
        {
            result = new EvdatorIO().openModel(app.getActiveFrame(), fn, null, EvdatorOIS.DM_DEFAULT, handlers);
        }
        catch (CancelledException e)
        {
            // A cancelled read shows nothing and leaves the current model unchanged.
            return;
        }
        catch (EvdatorIO.BadVersionException | IOException e)
        {
            // On a read error, the current model is also left unchanged.
            guiUtil.showError(app, Intl.intl("Open Error"), String.format(Intl.intl("Could not open %s."), fn), e);
            return;
        }
        finally
        {
            // The wait cursor ends on every path, including cancel and error.
            app.endWaitCursor();
        }

        try (EvdatorData.WriteLock lock = md.lockWrite())
        {
            // loadFrom clears the file name; the load is announced when the lock closes, with the
            // new name in place. The loaded objects find their connections within the load, so
            // that doing so does not mark the model modified.
            md.loadFrom(result.data);
            md.updateTopology();
            md.filename = fn;
            // The undo chain is broken so undo cannot return to the previous model.
            Undo.insertEntry_breakChain(md);
            md.getEvents().changed(md, ModelView.EVT_RESET_CAMERAS);
        }

        // Warnings are shown only after the lock is released, when the new model is already in
        // place.
        if (!result.warnings.isEmpty())
            new WarningDlg(app.getActiveFrame(), Intl.intl("Open Warnings"), String.format(Intl.intl("Problems were found reading %s."), fn),
                    result.warnings).doModal();
    }
}
