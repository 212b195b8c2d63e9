/*
 * Hides the selected objects as one undo step under the model's write lock.
 */
package evdator.actions;

import java.util.Collections;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;

/**
 * Hides the selected objects.
 */
public class Hide extends AVisibilityAction
{
    public static final UIHook UI_HOOK = new UIHook(new Hide(), Intl.intl("&Hide,-,Hide the selected objects,Hide the selected objects"));

    @Override
    public void run(EvdatorApp app, EvdatorData md)
    {
        try (EvdatorData.WriteLock lock = md.lockWrite())
        {
            Undo.begin(Intl.intl("Hide"));
            // The empty list means no object is made visible; only the selected objects change.
            Visibility.setVisibility(md, Collections.emptyList(), getSelectedObjs(md), false);
            Undo.end(md);
        }
    }
}
