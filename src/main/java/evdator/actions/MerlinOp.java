package evdator.actions;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;

/**
 * An operation on the model, run through {@link UIHook#run}.
 */
@FunctionalInterface
public interface MerlinOp
{
    /**
     * The ops shown here open their own write lock around any change to the model.
     */
    void run(EvdatorApp app, EvdatorData md);
}
