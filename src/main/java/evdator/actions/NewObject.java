package evdator.actions;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.data.INamedMerlinObj;

/**
 * Creates a new named object and adds it to the model.
 */
public interface NewObject<T extends INamedMerlinObj>
{
    /** @param select whether the new object is selected */
    void add(EvdatorApp app, EvdatorData md, boolean select);
}
