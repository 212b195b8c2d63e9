/*
 * Reorders the members of each selected group so that subgroups come first and other objects
 * follow, each part ordered by name. `run` holds the write lock and opens a single undo step. For
 * each selected `Composite`, it sorts a copy of the members and applies the new order through
 * `ReorderGroupOp`, adding that op's undo entry. `update` enables the action only while a
 * `Composite` is selected.
 */
package evdator.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.data.MerlinSelectionModel;
import evdator.data.EvdatorData;
import evdator.util.MerlinUtil;

/**
 * Action to sort groups alphabetically.
 * 
 */
public class SortAlphaAction extends AMerlinOp implements IEventObserver
{
    public static final UIHook UI_HOOK = new UIHook(new SortAlphaAction(), Intl.intl("&Sort Alphabetically"));

    public SortAlphaAction()
    {
        /*
         * Register to listen for changes in selection set, set enabled state.
         */
        SelectionObserver.add(this, Composite.class);
        update(null);
    }

    @Override
    public void run(EvdatorApp app, EvdatorData md)
    {
        final MerlinSelectionModel sel = md.selection;
        // Checked only when assertions are enabled; `update` keeps the action disabled unless a
        // `Composite` is selected.
        assert !sel.isEmpty();

        final Set<Composite> comps = sel.getSelected(Composite.class);
        try (EvdatorData.WriteLock lock = md.lockWrite()) {
            Undo.begin(Intl.intl("Sort Groups"));
            for (Composite<?> comp : comps) {
                // The old order is copied before sorting, so `ReorderGroupOp` receives both the
                // original and the new sequence for undo.
                final List<IMerlinObj> oldOrder = new ArrayList<>(comp.getMembers());
                final List<IMerlinObj> newOrder = sort(oldOrder);
                final ReorderGroupOp op = new ReorderGroupOp(comp, oldOrder, newOrder);
                Undo.insertEntry(md, op.perform());
            }

            Undo.end(md);
        }
    }

    private static List<IMerlinObj> sort(Collection<? extends IMerlinObj> objs)
    {
        final List<IMerlinObj> toSort = new ArrayList<>(objs);
        Collections.sort(toSort, new Comparator<IMerlinObj>() {
            @Override
            public int compare(IMerlinObj ice1, IMerlinObj ice2)
            {
                // Composites sort ahead of non-composites whatever their names. For example,
                // members [wall "B", group "Z", group "A", door "a"] become [A, Z, B, a].
                if ((ice1 instanceof Composite) && !(ice2 instanceof Composite)) {
                    return -1;
                }
                if (!(ice1 instanceof Composite) && (ice2 instanceof Composite)) {
                    return 1;
                }

                final String name1 = MerlinUtil.getName(ice1);
                final String name2 = MerlinUtil.getName(ice2);
                // `String.compareTo` is case-sensitive, so uppercase names precede lowercase ones,
                // as "B" comes before "a". `Collections.sort` is stable, so equal names keep their
                // previous relative order.
                return name1.compareTo(name2);
            }
        });
        return toSort;
    }

    @Override
    public void update(Events events)
    {
        final EvdatorApp app = EvdatorApp.getApp();
        final EvdatorData data = app.getData();
        final MerlinSelectionModel sel = data.selection;
        setEnabled(!sel.isEmpty(Composite.class));
    }
}
