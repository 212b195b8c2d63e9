package evdator.feature.comps;

import thunderheadeng.util.GroupedSequence;

import evdator.data.EvdatorData;

/**
 * A feature's part of the model data.
 */
public interface IDataModel
{
    /** Creates the feature's data in a new model. */
    void init(EvdatorData vd);

    /** Empties the feature's data, as for a new model. */
    void reset(EvdatorData vd);

    /** Replaces the feature's data in dest with that of src (a model that was read). */
    void loadFrom(EvdatorData src, EvdatorData dest);

    /** Adds the roots of the feature's data to the tree view. */
    default void addTreeRoots(EvdatorData vd, GroupedSequence roots)
    {
    }

    /** Registers the entry points of the feature's object types. */
    default void registerEntryPointData()
    {
    }
}
