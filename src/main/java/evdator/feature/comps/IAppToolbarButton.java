package evdator.feature.comps;

import thunderheadeng.util.GroupedSequence;

/**
 * A feature component that adds buttons to the main toolbar.
 */
public interface IAppToolbarButton
{
    /**
     * Adds the feature's buttons to the toolbar's grouped sequence root.
     */
    void addToolbarButtons(GroupedSequence root);
}
