/*
 * Shows the selected objects and hides all other objects as one undo step under the write lock.
 * Kept visible are the flattened contents of the selection and every ancestor of a selected object
 * in the hierarchy.
 */
package evdator.actions;

import java.util.Set;

import thunderheadeng.util.LinkedIdentityHashSet;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.util.MerlinUtil;

/**
 * Shows the selected objects and hides all others. The groups that hold the selected objects stay
 * visible.
 */
public class FilterVisible extends AVisibilityAction
{
    public static final UIHook UI_HOOK = new UIHook(new FilterVisible(), Intl.intl("Show &Only Selected,-,Show only the selected objects,Show only the selected objects"));

    @Override
    public void run(EvdatorApp app, EvdatorData md)
    {
        Set<? extends IMerlinObj> sel = getSelectedObjs(md);
        // Identity sets compare by reference, so distinct objects that are equal are still told
        // apart.
        Set<Object> keep = new LinkedIdentityHashSet<>(MerlinUtil.flatten(sel));
        // Each parent is followed up to the root, so the groups that hold a selected object are
        // not hidden.
        for (IMerlinObj obj : sel)
            for (Object parent = md.hierarchy.getParent(obj); parent != null; parent = md.hierarchy.getParent(parent))
                keep.add(parent);

        Set<IMerlinObj> hide = new LinkedIdentityHashSet<>(getAllObjects(md));
        hide.removeAll(keep);

        try (EvdatorData.WriteLock lock = md.lockWrite())
        {
            Undo.begin(Intl.intl("Show Only Selected"));
            Visibility.setVisibility(md, sel, hide, true);
            Undo.end(md);
        }
    }
}
