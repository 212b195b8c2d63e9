/*
 * Opens the preferences dialog with the hotkeys, OpenGL information and three sources of render
 * properties. The dialog is filled from the application, and its edits are applied only when the
 * modal dialog returns 1.
 */
package evdator.actions;

import thunderheadeng.scene3d.gui.RenderPrefs;
import thunderheadeng.scene3d.nativebuffered.IRenderSurface;
import thunderheadeng.util.TeciProps;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.gui.PreferencesDlg;

/**
 * Edits the program's preferences.
 */
public class EditPreferences extends AMerlinOp
{
    public static final UIHook UI_HOOK = new UIHook(new EditPreferences(), Intl.intl("&Preferences...,-,Edit preferences,Edit preferences"));

    @Override
    public void run(EvdatorApp app, EvdatorData md)
    {
        // The render preference buttons load the defaults, the stored values, or the safe-mode
        // (compatible) values.
        PreferencesDlg dlg = new PreferencesDlg(app.getMainFrame(), app.getHotkeys(), ((IRenderSurface) app.getModelView().getRenderComp())::getOpenGLInfo,
                TeciProps::new, app::getPrefs, () ->
                {
                    // A fresh property set filled with safe-mode values, made anew each time it is
                    // asked for.
                    TeciProps props = new TeciProps();
                    RenderPrefs.loadSafeModeProps(props);
                    return props;
                });
        dlg.init(app);
        // Any other result leaves the application's preferences unchanged.
        if (dlg.doModal() == 1)
            dlg.commit(app);
    }
}
