package evdator.actions;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.mv.ModelView;

/**
 * Replaces the current model with a new, empty one.
 */
public class New extends AMerlinOp
{
    public static final UIHook UI_HOOK = new UIHook(new New(), Intl.intl("&New,N,Create a new model,Create a new model"));

    @Override
    public void run(EvdatorApp app, EvdatorData md)
    {
        // If the user cancels the save prompt, the current model is left as it was.
        if (app.promptSaveIfModified())
            newModel(app, md);
    }

    /**
     * Resets the model to an empty one. Nothing done before can be undone into the new model, so
     * the undo history is dropped; the reset's MODIFIED_CHANGED goes out in the same batch, so
     * the new model is not modified. Inside a caller's batch (an import into a new model) that
     * event is still pending and goes out with what the caller adds, so the model is modified.
     */
    public static void newModel(EvdatorApp app, EvdatorData md)
    {
        try (EvdatorData.WriteLock lock = md.lockWrite())
        {
            md.reset();
            // Breaking the chain keeps undo from reaching back into the old model.
            Undo.insertEntry_breakChain(md);
            md.getEvents().changed(md, ModelView.EVT_RESET_CAMERAS);
        }
        // The flag is set only when MODIFIED_CHANGED is still pending, which means inside a
        // caller's batch.
        if (md.getEvents().isChanged(md, EvdatorData.MODIFIED_CHANGED))
            md.modified = true;
    }
}
