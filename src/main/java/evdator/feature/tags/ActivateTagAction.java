/*
 * Double-click action for tags that replaces the selection with the objects carrying any of the
 * selected tags. As an event observer it stays enabled only while the selection is not empty and
 * holds nothing but tags. run takes the write lock and records a selection-restoring undo entry
 * before changing the selection, so undo brings back the selected tags.
 */
package evdator.feature.tags;

import static evdator.Intl.intl;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.SelectionObserver;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.feature.comps.IDefaultAction;

/**
 * Double click on tags: selects the objects that have any of the selected tags.
 */
class ActivateTagAction extends AMerlinOp implements IDefaultAction, IEventObserver
{
    private final UIHook d_hook = new UIHook(this,
            intl("Select Tagged Objects,-,Select the objects that have any of the selected tags"));

    public ActivateTagAction()
    {
        // Enabled once the selection holds tags only.
        setEnabled(false);
    }

    @Override
    public Collection<UIHook> getDoubleClickActions()
    {
        return Collections.singleton(d_hook);
    }

    @Override
    public void update(Events events)
    {
        if (SelectionObserver.isSelectionEvent(events))
        {
            EvdatorData md = EvdatorApp.getApp().getData();
            // An empty selection also leaves the action disabled.
            setEnabled(!md.selection.isEmpty() && md.selection.isExclusive(Tag.class));
        }
    }

    @Override
    public void run(EvdatorApp app, EvdatorData md)
    {
        Set<Tag> tags = new LinkedHashSet<>(md.selection.getSelected(Tag.class));
        // If run is reached with no tags selected, nothing changes and no undo step is opened.
        if (tags.isEmpty())
            return;
        try (EvdatorData.WriteLock lock = md.lockWrite())
        {
            Undo.begin(intl("Select Tagged Objects"));
            // This entry is inserted before the selection is replaced, so undo restores the tags
            // that were selected.
            Undo.insertUndoEntry_restoreSelection(md);
            md.selection.set(ShowTaggedObjects.getObjsAny(md, tags));
            Undo.end(md);
        }
    }
}
