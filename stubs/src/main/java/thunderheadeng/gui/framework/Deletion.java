package thunderheadeng.gui.framework;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepSnapshot;
import thunderheadeng.dependencies.Dependency;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.Pair;

/**
 * Deletes objects of a domain and mends the references to them. Objects contained by deleted ones
 * go with them; references that allow it are moved to a replacement (chosen by the user, or none
 * for weak references); objects whose references cannot be mended are deleted too (with the user's
 * consent) or, headless, keep the object from being deleted.
 */
public class Deletion<D, T>
{
    public enum DelStatus
    {
        SUCCESS, CANCELLED, FAILED
    }

    /** What a deletion removes and how it mends the references to the removed objects. */
    public static class DelInfo<D, T>
    {
        private final Set<T> d_delObjs;
        private final DepSnapshot<D> d_deps;
        private final Map<T, T> d_replacements;

        DelInfo(Set<T> delObjs, DepSnapshot<D> deps, Map<T, T> replacements)
        {
            d_delObjs = delObjs;
            d_deps = deps;
            d_replacements = replacements;
        }

        /** The objects to delete (none inside another of them). */
        public Set<T> delObjs()
        {
            return d_delObjs;
        }

        public DepSnapshot<D> deps()
        {
            return d_deps;
        }

        /** Deleted object to the object that takes over its references (null: the reference is dropped). */
        public Map<T, T> replacements()
        {
            return d_replacements;
        }
    }

    /** The application side of a deletion. */
    public interface IAppCallback<D, T>
    {
        D getDomain();

        Class<T> getObjType();

        DepSnapshot<D> takeDependencySnapshot();

        /** The root whose descendants are candidates to replace obj. */
        T getRoot(T obj);

        T getParent(Object obj);

        Collection<? extends T> getChildren(T obj);

        String getDisplayName(T obj);

        String getCategoryName(T obj);

        /** Whether the group is deleted when its last member is. */
        boolean isAutoDeleteGroup(T obj);

        boolean isDeletionUndoable(T obj);

        /** Why the object can not be deleted, or null. */
        Exception getDeletionError(Object obj);

        /** The type of which the domain needs at least one object, or null. */
        <S> Class<? super S> getDomainRequiredType(S obj);

        /** Which referencing objects are shown to the user. */
        Predicate<? super T> getUiDependentObjFilter();

        <S extends T> Comparator<S> getSorter(Collection<? extends S> objs);

        void showObjects(Window parent, String title, Collection<? extends T> objs);

        <S extends T> guiComboBox<S> newComboBox(Class<?> type, List<S> objs, String nullName);

        /** Objects to add in place of the deleted ones. */
        Collection<? extends T> gatherAddObjs(DelInfo<D, T> delInfo) throws CancelledException;

        void performDelete(Collection<? extends T> restoreSel, DelInfo<D, T> delInfo, Collection<? extends T> addObjs,
                boolean undoable);
    }

    private final IAppCallback<D, T> d_cb;

    public Deletion(IAppCallback<D, T> cb)
    {
        d_cb = cb;
    }

    /** The analysis of one deletion. */
    private final class Plan
    {
        final Set<T> del = new LinkedHashSet<>();
        final Map<T, T> repl = new LinkedHashMap<>();
        /** deleted object: the referencing objects that need a replacement for it */
        final Map<T, Set<T>> strong = new LinkedHashMap<>();
        /** referencing objects deleted because their references can not be mended */
        final Set<T> cascaded = new LinkedHashSet<>();
        final Set<T> failed = new LinkedHashSet<>();
        DepSnapshot<D> deps;

        boolean isMarked(Object obj)
        {
            for (Object o = obj; o != null; o = d_cb.getParent(o))
                if (del.contains(o))
                    return true;
            return false;
        }

        /** The object and everything below it. */
        List<T> subtree(T obj)
        {
            List<T> out = new ArrayList<>();
            List<T> todo = new ArrayList<>(List.of(obj));
            while (!todo.isEmpty())
            {
                T o = todo.remove(todo.size() - 1);
                out.add(o);
                Collection<? extends T> ch = d_cb.getChildren(o);
                if (ch != null)
                    todo.addAll(ch);
            }
            return out;
        }

        /** Removes objects inside other deleted ones; they go with them. */
        void normalize()
        {
            List<T> all = new ArrayList<>(del);
            for (T o : all)
            {
                for (Object p = d_cb.getParent(o); p != null; p = d_cb.getParent(p))
                {
                    if (del.contains(p))
                    {
                        del.remove(o);
                        break;
                    }
                }
            }
        }

        /** Adds the groups that would be left empty and delete themselves with their last member. */
        void addEmptiedGroups()
        {
            boolean changed = true;
            while (changed)
            {
                changed = false;
                for (T o : new ArrayList<>(del))
                {
                    T parent = d_cb.getParent(o);
                    if (parent == null || del.contains(parent) || !d_cb.isAutoDeleteGroup(parent))
                        continue;
                    if (d_cb.getChildren(parent).stream().allMatch(del::contains))
                    {
                        del.add(parent);
                        changed = true;
                    }
                }
            }
            normalize();
        }

        /** Finds the references to the deleted objects; removeContained deletes what they contain. */
        void analyze(boolean removeContained, boolean headless)
        {
            boolean changed = true;
            while (changed)
            {
                changed = false;
                strong.clear();
                for (T obj : new ArrayList<>(del))
                {
                    for (T x : subtree(obj))
                    {
                        for (Dependency<D, ?, ?, ?> dep : deps.getDependents(x))
                        {
                            Object src = dep.source;
                            if (isMarked(src) || !d_cb.getObjType().isInstance(src))
                                continue;
                            T s = d_cb.getObjType().cast(src);
                            if (dep.link() == DLink.CONTAINED_BY)
                            {
                                if (removeContained && del.add(s))
                                {
                                    cascaded.add(s);
                                    changed = true;
                                }
                            }
                            else if (!dep.supportsReplacement())
                            {
                                if (headless)
                                    failed.add(obj);
                                else if (del.add(s))
                                {
                                    cascaded.add(s);
                                    changed = true;
                                }
                            }
                            else if (dep.link() == DLink.WEAK)
                                repl.putIfAbsent(x, null);
                            else
                                strong.computeIfAbsent(x, k -> new LinkedHashSet<>()).add(s);
                        }
                    }
                }
                if (changed)
                    normalize();
            }
        }

        /** Objects of obj's class under its root that are not deleted. */
        List<T> candidates(T obj)
        {
            List<T> out = new ArrayList<>();
            T root = d_cb.getRoot(obj);
            if (root == null)
                return out;
            for (T o : subtree(root))
                if (o != root && o.getClass() == obj.getClass() && !isMarked(o))
                    out.add(o);
            return out;
        }

        /** Whether deleting leaves no object of a type the domain needs one of; reports it. */
        T lastRequired()
        {
            for (T o : del)
            {
                for (T x : subtree(o))
                {
                    Class<?> req = d_cb.getDomainRequiredType(x);
                    if (req == null)
                        continue;
                    T root = d_cb.getRoot(x);
                    boolean other = root != null && subtree(root).stream().anyMatch(c -> req.isInstance(c) && !isMarked(c));
                    if (!other)
                        return x;
                }
            }
            return null;
        }

        boolean undoable()
        {
            for (T o : del)
                if (!d_cb.isDeletionUndoable(o))
                    return false;
            return true;
        }
    }

    private Plan plan(Collection<? extends T> objs, Consumer<? super T> failed)
    {
        Plan p = new Plan();
        for (T o : objs)
        {
            if (d_cb.getDeletionError(o) != null)
            {
                if (failed != null)
                    failed.accept(o);
                continue;
            }
            p.del.add(o);
        }
        p.normalize();
        p.addEmptiedGroups();
        p.deps = d_cb.takeDependencySnapshot();
        return p;
    }

    /** Deletes without asking; objects whose references can not be mended are left and reported. */
    public DelStatus headlessDelete(D domain, Collection<? extends T> objs, boolean removeContainedObjs)
    {
        return headlessDelete(domain, objs, removeContainedObjs, null);
    }

    public DelStatus headlessDelete(D domain, Collection<? extends T> objs, boolean removeContainedObjs,
            Consumer<? super T> failedDeletions)
    {
        Plan p = plan(objs, failedDeletions);
        p.analyze(removeContainedObjs, true);
        // without a user to choose a replacement, a strongly referenced object stays
        for (T x : p.strong.keySet())
            for (T o : p.del)
                if (p.subtree(o).contains(x))
                    p.failed.add(o);
        T last = p.lastRequired();
        if (last != null)
            p.failed.add(last);
        for (T f : p.failed)
        {
            p.del.remove(f);
            p.repl.remove(f);
            if (failedDeletions != null)
                failedDeletions.accept(f);
        }
        if (p.del.isEmpty())
            return p.failed.isEmpty() ? DelStatus.SUCCESS : DelStatus.FAILED;
        DelInfo<D, T> info = new DelInfo<>(p.del, p.deps, p.repl);
        try
        {
            d_cb.performDelete(Collections.emptyList(), info, d_cb.gatherAddObjs(info), p.undoable());
        }
        catch (CancelledException e)
        {
            return DelStatus.CANCELLED;
        }
        return p.failed.isEmpty() ? DelStatus.SUCCESS : DelStatus.FAILED;
    }

    /**
     * Asks what the deletion needs (replacements, consent to delete referencing objects and, when
     * confirm, the deletion itself). On success the runnable performs the deletion.
     */
    public Pair<DelStatus, Runnable> startUiDelete(Application app, Collection<? extends T> objs, boolean confirm)
    {
        Window parent = app != null ? app.getActiveFrame() : null;
        List<String> errors = new ArrayList<>();
        Plan p = plan(objs, o -> errors.add(d_cb.getDisplayName(o) + ": " + d_cb.getDeletionError(o).getMessage()));
        if (!errors.isEmpty())
            JOptionPane.showMessageDialog(parent, "These objects can not be deleted:\n" + String.join("\n", errors),
                    "Delete", JOptionPane.WARNING_MESSAGE);
        if (p.del.isEmpty())
            return new Pair<>(DelStatus.FAILED, null);
        p.analyze(true, false);

        T last = p.lastRequired();
        if (last != null)
        {
            JOptionPane.showMessageDialog(parent, String.format("The model needs at least one %s; \"%s\" can not be deleted.",
                    d_cb.getCategoryName(last), d_cb.getDisplayName(last)), "Delete", JOptionPane.WARNING_MESSAGE);
            return new Pair<>(DelStatus.FAILED, null);
        }

        if (!p.strong.isEmpty())
        {
            DelStatus s = chooseReplacements(parent, p);
            if (s != DelStatus.SUCCESS)
                return new Pair<>(s, null);
        }

        boolean undoable = p.undoable();
        if (confirm || !p.cascaded.isEmpty() || !undoable)
        {
            if (!confirmDelete(parent, p, undoable))
                return new Pair<>(DelStatus.CANCELLED, null);
        }

        DelInfo<D, T> info = new DelInfo<>(p.del, p.deps, p.repl);
        Collection<? extends T> add;
        try
        {
            add = d_cb.gatherAddObjs(info);
        }
        catch (CancelledException e)
        {
            return new Pair<>(DelStatus.CANCELLED, null);
        }
        List<T> restoreSel = new ArrayList<>(objs);
        return new Pair<>(DelStatus.SUCCESS, () -> d_cb.performDelete(restoreSel, info, add, undoable));
    }

    /**
     * For each deleted object still referenced, asks for a replacement or the deletion of the referencing objects;
     * the references to the objects deleted so are then found and asked about in turn.
     */
    private DelStatus chooseReplacements(Window parent, Plan p)
    {
        String deleteRefs = "<delete the referencing objects>";
        guiDialog dlg = new guiDialog(parent, "Replace References", guiDialog.OK | guiDialog.CANCEL);
        guiPanel pane = dlg.getDialogPane();
        pane.add(new guiLabel("<html>Other objects use the objects to delete.<br>Choose what takes their place:</html>"),
                BorderLayout.NORTH);
        guiPanel rows = new guiPanel();
        GridBagHelper gb = new GridBagHelper(rows);
        Map<T, guiComboBox<T>> combos = new LinkedHashMap<>();
        for (Map.Entry<T, Set<T>> e : p.strong.entrySet())
        {
            T obj = e.getKey();
            List<T> cands = p.candidates(obj);
            cands.sort(d_cb.getSorter(cands));
            List<T> items = new ArrayList<>();
            items.add(null);
            items.addAll(cands);
            guiComboBox<T> cb = d_cb.newComboBox(obj.getClass(), items, deleteRefs);
            cb.setSelectedIndex(cands.isEmpty() ? 0 : 1);
            combos.put(obj, cb);
            List<T> users = e.getValue().stream().filter(d_cb.getUiDependentObjFilter()::test).toList();
            JButton show = new JButton(String.format("%d users...", e.getValue().size()));
            show.addActionListener(ev -> d_cb.showObjects(dlg, String.format("Objects using %s", d_cb.getDisplayName(obj)),
                    users));
            show.setEnabled(!users.isEmpty());
            gb.addRow(String.format("%s \"%s\":", d_cb.getCategoryName(obj), d_cb.getDisplayName(obj)), cb, 1.0, show);
        }
        gb.finalizeRows();
        pane.add(rows, BorderLayout.CENTER);
        if (dlg.doModal() != guiDialog.OK)
            return DelStatus.CANCELLED;
        for (Map.Entry<T, guiComboBox<T>> e : combos.entrySet())
        {
            T r = e.getValue().getSelectedItem();
            if (r != null)
                p.repl.put(e.getKey(), r);
            else
            {
                for (T user : p.strong.get(e.getKey()))
                    if (p.del.add(user))
                        p.cascaded.add(user);
            }
        }
        p.normalize();
        p.analyze(true, false);
        p.strong.keySet().removeIf(x -> p.repl.get(x) != null);
        return p.strong.isEmpty() ? DelStatus.SUCCESS : chooseReplacements(parent, p);
    }

    private boolean confirmDelete(Window parent, Plan p, boolean undoable)
    {
        StringBuilder msg = new StringBuilder();
        int n = p.del.size() - p.cascaded.size();
        msg.append(n == 1 ? String.format("Delete %s \"%s\"?", d_cb.getCategoryName(firstOf(p)), d_cb.getDisplayName(firstOf(p)))
                : String.format("Delete %d objects?", n));
        List<T> shown = p.cascaded.stream().filter(d_cb.getUiDependentObjFilter()::test).toList();
        if (!p.cascaded.isEmpty())
            msg.append(String.format("\n%d objects contained by or depending on them are deleted too.", p.cascaded.size()));
        if (!undoable)
            msg.append("\nThis deletion can not be undone.");
        JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.add(new guiLabel("<html>" + msg.toString().replace("\n", "<br>") + "</html>"), BorderLayout.CENTER);
        if (!shown.isEmpty())
        {
            JButton show = new JButton("Show them...");
            show.addActionListener(e -> d_cb.showObjects(windowOf(show, parent), "Objects Deleted Too", shown));
            JPanel south = new JPanel(new BorderLayout());
            south.add(show, BorderLayout.WEST);
            panel.add(south, BorderLayout.SOUTH);
        }
        return JOptionPane.showConfirmDialog(parent, panel, "Delete", JOptionPane.YES_NO_OPTION,
                undoable ? JOptionPane.QUESTION_MESSAGE : JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
    }

    private T firstOf(Plan p)
    {
        for (T o : p.del)
            if (!p.cascaded.contains(o))
                return o;
        return p.del.iterator().next();
    }

    private static Window windowOf(Component c, Window fallback)
    {
        Window w = javax.swing.SwingUtilities.getWindowAncestor(c);
        return w != null ? w : fallback;
    }
}
