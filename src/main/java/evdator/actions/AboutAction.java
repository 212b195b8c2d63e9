/*
 * Opens the About dialog modally over the main window. It passes the license manager and a
 * supplier of OpenGL information from the model view's render component.
 */
package evdator.actions;

import thunderheadeng.scene3d.nativebuffered.IRenderSurface;

import evdator.EvdatorApp;
import evdator.EvdatorLM;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.gui.AboutDlg;

/**
 * Shows the About dialog.
 */
public class AboutAction extends AMerlinOp
{
    public static final UIHook UI_HOOK = new UIHook(new AboutAction(), Intl.intl("&About...,-,About this program,About this program"));

    @Override
    public void run(EvdatorApp app, EvdatorData md)
    {
        // The cast requires the render component to be an IRenderSurface; otherwise a
        // ClassCastException is thrown before the dialog is made.
        new AboutDlg(app.getMainFrame(), EvdatorLM.getInstance(), ((IRenderSurface) app.getModelView().getRenderComp())::getOpenGLInfo).doModal();
    }
}
