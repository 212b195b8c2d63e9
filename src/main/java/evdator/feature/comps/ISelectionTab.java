package evdator.feature.comps;

import thunderheadeng.util.GroupedSequence;

/**
 * A feature component that adds a tab to the selection property editor.
 */
public interface ISelectionTab extends ISelectionPanelProvider
{
    /**
     * Adds this tab at its order in the tabbed pane's sequence.
     */
    void addToTabbedPane(GroupedSequence root);
}
