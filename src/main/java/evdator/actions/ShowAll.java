/*
 * Makes every object returned by getAllObjects visible, as one undoable step under the model's
 * write lock.
 */
package evdator.actions;

import java.util.Collections;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;

/**
 * Shows every object of the model.
 */
public class ShowAll extends AVisibilityAction
{
    public static final UIHook UI_HOOK = new UIHook(new ShowAll(), Intl.intl("Show &All,-,Show all objects,Show all objects"));

    public ShowAll()
    {
        super(true);
    }

    @Override
    public void run(EvdatorApp app, EvdatorData md)
    {
        // try-with-resources releases the lock even if setVisibility throws; in that case Undo.end
        // is skipped.
        try (EvdatorData.WriteLock lock = md.lockWrite())
        {
            Undo.begin(Intl.intl("Show All"));
            Visibility.setVisibility(md, getAllObjects(md), Collections.emptyList(), false);
            Undo.end(md);
        }
    }
}
