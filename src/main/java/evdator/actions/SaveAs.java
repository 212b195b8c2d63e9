package evdator.actions;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;

/**
 * Saves the model under a file name chosen by the user.
 */
public class SaveAs extends AMerlinOp
{
    public static final UIHook UI_HOOK = new UIHook(new SaveAs(), Intl.intl("Save &As...,-,Save the model to a new file,Save the model to a new file"));

    @Override
    public void run(EvdatorApp app, EvdatorData md)
    {
        // Always asks for a new file name, even if the model has one; the result is not used.
        Save.saveToFile(app, md, true);
    }
}
