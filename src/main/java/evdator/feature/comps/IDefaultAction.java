package evdator.feature.comps;

import java.awt.event.ActionEvent;
import java.util.Collection;

import evdator.EvdatorApp;
import evdator.actions.UIHook;

/**
 * A feature component offering the actions a double click may run.
 */
@FunctionalInterface
public interface IDefaultAction
{
    /**
     * List the hooks in priority order: only enabled ones run, and the first enabled one wins.
     */
    Collection<UIHook> getDoubleClickActions();

    /** Runs the first enabled double-click action of the application's components, if any. */
    static void runFirst(Object source)
    {
        EvdatorApp app = EvdatorApp.getApp();
        // Without an application there are no components, so a double click does nothing.
        if (app == null)
            return;
        for (IDefaultAction comp : app.getComponents(IDefaultAction.class))
        {
            for (UIHook hook : comp.getDoubleClickActions())
            {
                if (hook.isEnabled())
                {
                    hook.actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, "doubleClick"));
                    // Stops after the first hook runs, so one double click runs at most one
                    // action.
                    return;
                }
            }
        }
    }
}
