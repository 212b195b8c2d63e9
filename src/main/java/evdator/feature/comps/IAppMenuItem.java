package evdator.feature.comps;

import thunderheadeng.util.GroupedSequence;

/**
 * A feature component that adds items to the main menu.
 */
@FunctionalInterface
public interface IAppMenuItem
{
    /**
     * Items go under named nodes of the menu root, such as help.
     */
    void addMenuItems(GroupedSequence root);
}
