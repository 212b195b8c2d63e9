package evdator.feature.comps;

import thunderheadeng.util.GroupedSequence;

/**
 * A feature component that adds items to the context menu.
 */
@FunctionalInterface
public interface IContextMenuItem
{
    /**
     * Items go under the nodes of ContextMenuUtils.ContextMenuNode, by id.
     */
    void addContextMenuItem(GroupedSequence root);
}
