package evdator.actions;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;

/**
 * Quits the program, asking first to save a modified model.
 */
public class Exit extends AMerlinOp
{
    public static final UIHook UI_HOOK = new UIHook(new Exit(), Intl.intl("E&xit,-,Exit the program,Exit the program"));

    @Override
    public void run(EvdatorApp app, EvdatorData md)
    {
        // Quitting is left to the application's quit op, made with its flag set to true.
        app.getQuitOp(true).run(app, md);
    }
}
