package evdator.actions;

import java.util.concurrent.CompletableFuture;

import thunderheadeng.util.VersionUtil;

import evdator.EvdatorApp;
import evdator.EvdatorLM;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.gui.CheckForUpdatesDlg;

/**
 * Checks whether a newer version of the program is available.
 */
public class CheckForUpdatesAction extends AMerlinOp
{
    public static final UIHook UI_HOOK = new UIHook(new CheckForUpdatesAction(), Intl.intl("Check for &Updates...,-,Check for a newer version,Check for a newer version"));

    @Override
    public void run(EvdatorApp app, EvdatorData md)
    {
        // The version source is asked off the event thread; the dialog shows the answer when it
        // comes.
        CompletableFuture<VersionUtil.IVersionSource> source = CompletableFuture.supplyAsync(VersionUtil.getVersionSupplier(EvdatorLM.getInstance()));
        // The dialog opens at once. The future may still be running on the common pool, and its
        // answer or failure reaches the dialog through it.
        new CheckForUpdatesDlg(app, false, source).setVisible(true);
    }
}
