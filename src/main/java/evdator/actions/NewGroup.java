/*
 * Keeps the action enabled through SelectionObserver, only while every selected object is a
 * Composite and at least one of them accepts a new group. run works out the parents again from the
 * model it is given and passes them to addNewGroup with no working floor. addNewGroup makes every
 * group under one write lock and one undo step, then selects what it made.
 */
package evdator.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.data.GeomComposite;
import evdator.data.IMerlinObj;
import evdator.data.INamed;
import evdator.data.schematics.Floor;

/**
 * Adds a new, empty group to each selected group.
 */
public class NewGroup extends AMerlinOp implements IEventObserver
{
    public static final UIHook CONTEXT_HOOK = new UIHook(new NewGroup(), Intl.intl("New Group,-,Add a new group to the selected group,Add a new group to the selected group"));

    public NewGroup()
    {
        SelectionObserver.add(this, Composite.class);
        update(null);
    }

    private static List<Composite<?>> getParents(EvdatorData md)
    {
        List<Composite<?>> parents = new ArrayList<>();
        // A selection that holds anything other than composites gives no parents, even if some of
        // its composites could take a group.
        if (!md.selection.isExclusive(Composite.class))
            return parents;
        for (Composite<?> comp : md.selection.<Composite>getSelected(Composite.class))
            if (comp.canAddGroup())
                parents.add(comp);
        return parents;
    }

    @Override
    public void update(Events events)
    {
        // Reads the application's global model, since update gets only events and no model.
        setEnabled(!getParents(EvdatorApp.getApp().getData()).isEmpty());
    }

    @Override
    public void run(EvdatorApp app, EvdatorData md)
    {
        List<Composite<?>> parents = getParents(md);
        if (!parents.isEmpty())
            addNewGroup(app, md, parents, null);
    }

    /**
     * Adds a new group to each parent as one undoable step and selects the new groups.
     *
     * @param workingFloor if not null, the new group made on this level becomes the level's
     *        working group, where new components go
     */
    public static void addNewGroup(EvdatorApp app, EvdatorData md, Collection<? extends Composite<?>> parents, Floor workingFloor)
    {
        List<Composite<?>> groups = new ArrayList<>();
        try (EvdatorData.WriteLock lock = md.lockWrite())
        {
            Undo.begin(Intl.intl("New Group"));
            for (Composite<?> parent : parents)
            {
                @SuppressWarnings("unchecked")
                Composite<IMerlinObj> p = (Composite<IMerlinObj>) parent;
                // The name is chosen per parent from that parent's own members. A parent whose
                // newGroup returns null is skipped and gets no undo entry.
                Composite<?> group = p.newGroup(newGroupName(p));
                if (group == null)
                    continue;
                // The delete entry is recorded before the add, so undoing removes the group again.
                Undo.insertUndoEntry_delete(md, p, group);
                p.add(group);
                groups.add(group);
                // Compared by identity with the floor. Only a GeomComposite group can become the
                // working group.
                if (parent == workingFloor && group instanceof GeomComposite)
                {
                    @SuppressWarnings("unchecked")
                    GeomComposite<IMerlinObj> working = (GeomComposite<IMerlinObj>) group;
                    SetWorkingGroup.setWorkingGroup(md, workingFloor, working);
                }
            }
            // The old selection is recorded before it is replaced. If no group was made, the
            // selection is still set to the empty list.
            Undo.insertUndoEntry_restoreSelection(md);
            md.selection.set(groups);
            Undo.end(md);
        }
    }

    /** The parent's name for a new group, numbered if a member already has it. */
    private static String newGroupName(Composite<?> parent)
    {
        Set<String> names = new HashSet<>();
        for (INamed member : parent.getMembers(INamed.class))
            names.add(member.getName());
        String base = parent.getNewGroupName();
        String name = base;
        // Numbering starts at 2, so the first copy of the base name gets " 2". For example, with
        // members named "G" and "G 2", the loop tries "G", then "G 2", and returns "G 3".
        for (int n = 2; names.contains(name); n++)
            name = String.format("%s %d", base, n);
        return name;
    }
}
