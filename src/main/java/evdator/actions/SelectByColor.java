/*
 * Finds the colors carried by the selected objects and replaces the selection with every object in
 * the model that has one of them. getSelectedColors and the whole-model search in run use the same
 * isColored filter, so on both sides only objects with one uniform, non-null color take part.
 * update keeps the op enabled only while at least one such color is selected.
 */
package evdator.actions;

import java.awt.Color;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.PropValue;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.util.MerlinUtil;

/**
 * Selects every object whose color is the color of a selected object.
 */
public class SelectByColor extends AMerlinOp implements IEventObserver
{
    public static final UIHook UI_HOOK = new UIHook(new SelectByColor(), Intl.intl("Select All by Color,-,Select all objects with the color of the selected objects,Select all objects with the color of the selected objects"));

    public SelectByColor()
    {
        // Registration reads the application's model, so the application must exist before UI_HOOK
        // is created; update(null) then sets the first enabled state.
        SelectionObserver.add(this, IMerlinObj.class);
        update(null);
    }

    /** The colors of the selected objects (members of selected groups included). */
    private static Set<Color> getSelectedColors(EvdatorData md)
    {
        Set<Color> colors = new HashSet<>();
        for (IMerlinObj obj : md.selection.flatten(IMerlinObj.class, SelectByColor::isColored))
            colors.add(obj.get(EvdatorData.COLOR));
        return colors;
    }

    private static boolean isColored(IMerlinObj obj)
    {
        // A composite itself never counts, so its own color never enters the search.
        if (obj instanceof Composite)
            return false;
        PropValue<Color> color = obj.getWithDetails(EvdatorData.COLOR);
        return color.isUniform() && color.get() != null;
    }

    @Override
    public void update(Events events)
    {
        setEnabled(!getSelectedColors(EvdatorApp.getApp().getData()).isEmpty());
    }

    @Override
    public void run(EvdatorApp app, EvdatorData md)
    {
        Set<Color> colors = getSelectedColors(md);
        if (colors.isEmpty())
            return;
        Collection<IMerlinObj> all = MerlinUtil.flatten(md.getChildren(), IMerlinObj.class, SelectByColor::isColored);
        List<IMerlinObj> matches = all.stream().filter(obj -> colors.contains(obj.get(EvdatorData.COLOR))).toList();

        try (EvdatorData.WriteLock lock = md.lockWrite())
        {
            // The restore entry is recorded before the selection changes, so undo brings back the
            // old selection.
            Undo.begin(Intl.intl("Select All by Color"));
            Undo.insertUndoEntry_restoreSelection(md);
            md.selection.set(matches);
            Undo.end(md);
        }
    }
}
