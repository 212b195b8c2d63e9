/*
 * Enabled only when the selection is exactly one INamed object that supports setName. run asks for
 * the new name in a dialog that starts from the current name and is titled with the object's
 * category. It passes the name to rename, which can take many objects at once. rename checks the
 * name against every object's format rule and unique-name group before changing anything. Only
 * then does it take the write lock and set all names in one undo step.
 */
package evdator.actions;

import java.awt.Window;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.JOptionPane;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IdentityHashSet;

import evdator.EntryPoint;
import evdator.EntryPointFactory;
import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.data.INamed;
import evdator.data.NamedMerlinObj;

/**
 * Renames objects, checking the name against the rules of each object's type.
 */
public class RenameAction extends AMerlinOp implements IEventObserver
{
    public static final UIHook UI_HOOK = new UIHook(new RenameAction(), Intl.intl("&Rename...,-,Rename the selected object,Rename the selected object"));

    public RenameAction()
    {
        SelectionObserver.add(this, INamed.class);
        update(null);
    }

    private static INamed getRenamable(EvdatorData md)
    {
        if (!md.selection.isSingleExclusive(INamed.class))
            return null;
        INamed obj = md.selection.<INamed>getSelected(INamed.class).iterator().next();
        // An object that cannot be renamed gives null, which both disables the action and stops
        // run.
        return obj.isSetNameSupported() ? obj : null;
    }

    @Override
    public void update(Events events)
    {
        setEnabled(getRenamable(EvdatorApp.getApp().getData()) != null);
    }

    @Override
    public void run(EvdatorApp app, EvdatorData md)
    {
        INamed obj = getRenamable(md);
        if (obj == null)
            return;
        String category = EntryPointFactory.get(obj).getCategoryName(md, obj);
        // The dialog returns null when cancelled.
        String name = (String) JOptionPane.showInputDialog(app.getActiveFrame(), Intl.intl("Name:"),
                String.format(Intl.intl("Rename %s"), category), JOptionPane.QUESTION_MESSAGE, null, null, obj.getName());
        // An empty name is refused, as the ribbon's name field refuses it.
        if (name == null || name.isEmpty() || name.equals(obj.getName()))
            return;
        rename(md, app.getActiveFrame(), List.of(obj), name);
    }

    /**
     * Gives the objects the new name as one undoable step. The name must pass each type's name
     * rules, and must not be taken in a group whose names are unique.
     *
     * @return false if the name was refused (the user is told why)
     */
    public static boolean rename(EvdatorData md, Window parent, Collection<? extends INamed> objs, String newName)
    {
        // An empty collection gives false with no message shown.
        if (objs.isEmpty())
            return false;
        // Each unique-name group is checked once, even when several of the objects belong to it.
        Set<EntryPoint.INameGroup> checkedGroups = new HashSet<>();
        for (INamed obj : objs)
        {
            EntryPoint<Object> ep = EntryPointFactory.get(obj);
            Predicate<String> format = ep.getNameFormat(md, obj);
            // A null format means any name passes this check.
            if (format != null && !format.test(newName))
            {
                showError(parent, String.format(Intl.intl("\"%s\" is not a valid name."), newName));
                return false;
            }
            EntryPoint.INameGroup group = ep.getUniqueNameGroup(md, obj);
            // An object with no unique-name group needs no uniqueness check.
            if (group == null || !checkedGroups.add(group))
                continue;
            Collection<?> groupObjs = group.getSharedNameGroupObjs(md);
            // Holds the group's members that are being renamed now. These may keep or take the new
            // name themselves.
            Set<Object> renamed = new IdentityHashSet<>();
            for (Object o : groupObjs)
                if (objs.contains(o))
                    renamed.add(o);
            // Two renamed objects in the same group would end up with the same name. For example,
            // renaming A and B of one group to "X" is refused here.
            if (renamed.size() > 1)
            {
                showError(parent, String.format(Intl.intl("Only one %s can be named \"%s\"."), ep.getCategoryName(md, obj), newName));
                return false;
            }
            // Any other member already called the new name blocks the rename.
            for (Object o : groupObjs)
            {
                if (!renamed.contains(o) && o instanceof INamed other && newName.equals(other.getName()))
                {
                    showError(parent, String.format(Intl.intl("The name \"%s\" is already in use."), newName));
                    return false;
                }
            }
        }

        // All checks are done before this point, so a refused name leaves the model untouched.
        try (EvdatorData.WriteLock lock = md.lockWrite())
        {
            Undo.begin(Intl.intl("Rename"));
            for (INamed obj : objs)
            {
                if (obj instanceof IMerlinObj mobj)
                {
                    // The name property alone is restored when the object holds NAME itself.
                    // Otherwise the whole object is recorded for restore.
                    if (mobj.isSupportedLocally(NamedMerlinObj.NAME))
                        mobj.insertUndoEntry_propRestore(NamedMerlinObj.NAME);
                    else
                        Undo.insertUndoEntry_restore(md, mobj);
                }
                obj.setName(newName);
            }
            Undo.end(md);
        }
        return true;
    }

    private static void showError(Window parent, String msg)
    {
        // All three refusals share this title.
        JOptionPane.showMessageDialog(parent, msg, Intl.intl("Invalid Name"), JOptionPane.ERROR_MESSAGE);
    }
}
