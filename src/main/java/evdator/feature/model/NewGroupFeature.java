package evdator.feature.model;

import evdator.actions.NewGroup;
import evdator.feature.Feature;
import evdator.feature.comps.IContextMenuItem;
import evdator.gui.ContextMenuUtils;

/**
 * New groups: the action in the context menu.
 */
public class NewGroupFeature
{
    /**
     * Each call builds a new Feature and lambda.
     */
    public static Feature create()
    {
        // NewGroup watches the selection, so it is first used here, once the model exists.
        IContextMenuItem ctxItem = root -> root.getNode(ContextMenuUtils.ContextMenuNode.CREATE.id).add(NewGroup.CONTEXT_HOOK);

        // Only a context menu item: no hotkey or double-click action.
        return new Feature(ctxItem);
    }
}
