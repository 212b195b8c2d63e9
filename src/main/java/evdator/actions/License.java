/*
 * Opens the licensing and activation dialog modally over the main window, using the application's
 * license manager.
 */
package evdator.actions;

import evdator.EvdatorApp;
import evdator.EvdatorLM;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.gui.ActivationDlg;

/**
 * Shows the licensing and activation dialog.
 */
public class License extends AMerlinOp
{
    public static final UIHook UI_HOOK = new UIHook(new License(), Intl.intl("&License...,-,Licensing and activation,Licensing and activation"));

    @Override
    public void run(EvdatorApp app, EvdatorData md)
    {
        new ActivationDlg(app.getMainFrame(), EvdatorLM.getInstance()).doModal();
    }
}
