package evdator.feature.model;

import java.util.Collections;

import evdator.actions.NewViewFromCamera;
import evdator.actions.ShortcutInfo;
import evdator.actions.ShowView;
import evdator.feature.Feature;
import evdator.feature.comps.BasicHotkey;
import evdator.feature.comps.IContextMenuItem;
import evdator.feature.comps.IDefaultAction;
import evdator.gui.ContextMenuUtils;

/**
 * Saved views: a new view from the camera in the context menu and as a hotkey, and a double click
 * that shows a view.
 */
public class NewViewFeature
{
    public static Feature create()
    {
        IContextMenuItem ctxItem = root -> root.getNode(ContextMenuUtils.ContextMenuNode.VIEWS_SELECT_BY.id)
            .add(NewViewFromCamera.CONTEXT_HOOK);
        // A double click shows the view only while ShowView's hook is enabled; runFirst skips it
        // otherwise.
        IDefaultAction defAction = () -> Collections.singleton(ShowView.CONTEXT_HOOK);

        return new Feature(ctxItem, defAction,
                new BasicHotkey<>("newViewFromCamera", ShortcutInfo.Category.CONTEXT, NewViewFromCamera.CONTEXT_HOOK, true));
    }
}
