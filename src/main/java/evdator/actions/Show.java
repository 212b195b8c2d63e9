/*
 * Makes the selected objects visible as one undoable step, holding the model's write lock so no
 * other change interleaves.
 */
package evdator.actions;

import java.util.Collections;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;

/**
 * Shows the selected objects.
 */
public class Show extends AVisibilityAction
{
    public static final UIHook UI_HOOK = new UIHook(new Show(), Intl.intl("&Show,-,Show the selected objects,Show the selected objects"));

    @Override
    public void run(EvdatorApp app, EvdatorData md)
    {
        // try-with-resources releases the write lock even if the visibility change throws.
        try (EvdatorData.WriteLock lock = md.lockWrite())
        {
            Undo.begin(Intl.intl("Show"));
            Visibility.setVisibility(md, getSelectedObjs(md), Collections.emptyList(), false);
            Undo.end(md);
        }
    }
}
