/*
 * Deletes the selected objects through the shared Deletion framework. The action is enabled while
 * anything is selected, and running it passes the selected IMerlinObj instances to uiDelete.
 * uiDelete gets a status and a deferred Runnable from startUiDelete, and runs the Runnable only
 * when the status is SUCCESS. Each call builds a new Deletion around an AppCallback bound to one
 * data instance. The callback answers the framework's questions about the hierarchy, names, entry
 * points and undo support. Its performDelete then works under a write lock inside one undo block:
 * it records reference-restoring undo entries, swaps in replacement references, and finally
 * deletes the marked objects.
 */
package evdator.actions;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepSnapshot;
import thunderheadeng.dependencies.Dependency;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.dialogs.ShowObjectsDialog;
import thunderheadeng.gui.framework.Deletion;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

import evdator.EntryPoint;
import evdator.EntryPointFactory;
import evdator.Intl;
import evdator.EvdatorApp;
import evdator.builders.NewCompUtil;
import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicComp;
import evdator.gui.MerlinComboBox;
import evdator.gui.ObjSource;
import evdator.gui.EvdatorObjsList;
import evdator.util.MerlinUtil;

/**
 * Delete one or more objects from the data model.
 */
public class Delete extends AMerlinOp implements IEventObserver
{
    public static final Icon ICON = UIHook.loadIcon("thunderheadeng/gui/graphics/Delete16.gif"); //$NON-NLS-1$

    /**
     * Building the hook constructs a Delete, whose constructor reads the running application's
     * data, so the application must exist before this class is initialized.
     */
    public static final UIHook UI_HOOK = new UIHook(new Delete(),
            Intl.intl("&Delete...,D,Delete selected objects"), ICON); //$NON-NLS-1$
    static
    {
        // The Delete key is the main accelerator, and Backspace is stored under a second, custom
        // key name.
        UI_HOOK.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        UI_HOOK.putValue("AcceleratorKey1", KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0)); //$NON-NLS-1$
    }

    public Delete()
    {
        // Listening for selection changes of any object type keeps the enabled state current; the
        // update(null) call below sets it once at construction.
        SelectionObserver.add(this, Object.class);
        update(null);
    }

    /**
     * Any selected object enables the action, even one that is not an IMerlinObj, so run may pass
     * an empty set to uiDelete.
     */
    private boolean canDelete(EvdatorData md)
    {
        return !md.selection.isEmpty();
    }

    @Override
    public void update(Events events)
    {
        // The events argument is ignored; the state always comes from the application's current
        // data.
        EvdatorData md = EvdatorApp.getApp().getData();
        setEnabled(canDelete(md));
    }

    @Override
    public void run(EvdatorApp app, EvdatorData md)
    {
        // Only selected objects that are IMerlinObj instances take part in the deletion.
        Set<IMerlinObj> explicitSelObjs = md.selection.getSelected(IMerlinObj.class);
        uiDelete(app, md, explicitSelObjs, true);
    }

    /**
     * Delete objects with UI.
     *
     * @param app
     *            application instance
     * @param md
     *            data object
     * @param explicitSelObjs
     *            user-selected objects
     * @param confirmDel
     *            flag indicating whether the deletion should be confirmed
     * @return status of the delete operation
     */
    public static Deletion.DelStatus uiDelete(EvdatorApp app, EvdatorData md, Collection<? extends IMerlinObj> explicitSelObjs, boolean confirmDel)
    {
        // Keeping the status and the work separate lets callers of startUiDelete inspect the
        // status before anything is deleted; here the work runs at once.
        Pair<Deletion.DelStatus, Runnable> result = startUiDelete(app, md, explicitSelObjs, confirmDel);
        // A cancelled or failed start is returned without running the Runnable, so no data
        // changes.
        if (result.v1 != Deletion.DelStatus.SUCCESS)
            return result.v1;
        result.v2.run();
        return result.v1;
    }

    /**
     * Starts a deletion operation.
     *
     * @param app
     *            application instance
     * @param md
     *            data object
     * @param explicitSelObjs
     *            user-selected objects
     * @param confirmDel
     *            flag indicating whether the deletion should be confirmed
     * @return status of the delete operation, and the action that performs the deletion
     */
    public static Pair<Deletion.DelStatus, Runnable> startUiDelete(EvdatorApp app, EvdatorData md, Collection<? extends IMerlinObj> explicitSelObjs, boolean confirmDel)
    {
        return helper(md).startUiDelete(app, explicitSelObjs, confirmDel);
    }

    /**
     * A new helper and callback are made on every call, so no deletion state carries over from one
     * operation to the next.
     */
    private static Deletion<EvdatorData, IMerlinObj> helper(EvdatorData md)
    {
        return new Deletion<>(new AppCallback(md));
    }

    /** Called to headlessly delete the identified objects. */
    public static Deletion.DelStatus headlessDelete(EvdatorData md, Collection<? extends IMerlinObj> explicitSelObjs, boolean removeContainedObjs)
    {
        return helper(md).headlessDelete(md, explicitSelObjs, removeContainedObjs);
    }

    /** Called to headlessly delete the identified objects. */
    public static Deletion.DelStatus headlessDelete(EvdatorData md, Collection<? extends IMerlinObj> explicitSelObjs, boolean removeContainedObjs, Consumer<? super IMerlinObj> failedDeletions)
    {
        // The consumer is handed to the framework unchanged, and the framework decides which
        // objects it reports.
        return helper(md).headlessDelete(md, explicitSelObjs, removeContainedObjs, failedDeletions);
    }

    /** Translation logic for the deletion operation. */
    static class AppCallback implements Deletion.IAppCallback<EvdatorData, IMerlinObj>
    {
        private final EvdatorData md;

        private AppCallback(EvdatorData data)
        {
            this.md = data;
        }

        public Predicate<? super IMerlinObj> getUiDependentObjFilter()
        {
            // The entry point for each object's type decides whether that object may be listed as
            // a dependent in the deletion dialogs.
            return obj -> EntryPointFactory.get(obj).canShowInReferencingLists(md, obj);
        }

        @Override
        public EvdatorData getDomain()
        {
            return md;
        }

        public Class<IMerlinObj> getObjType()
        {
            return IMerlinObj.class;
        }

        public DepSnapshot<EvdatorData> takeDependencySnapshot()
        {
            return md.takeFullDependencySnapshot();
        }

        @Override
        public Composite<? extends IMerlinObj> getRoot(IMerlinObj obj)
        {
            EntryPoint<IMerlinObj> ep = EntryPointFactory.get(obj);
            return ep.getRootComposite(md);
        }

        @Override
        public IMerlinObj getParent(Object obj)
        {
            // The cast throws ClassCastException if the hierarchy holds a parent that is not an
            // IMerlinObj.
            return (IMerlinObj) md.hierarchy.getParent(obj);
        }

        @Override
        public Collection<? extends IMerlinObj> getChildren(IMerlinObj obj)
        {
            // Children that are not IMerlinObj instances are left out, so the framework never sees
            // them as deletable.
            return theUtil.filter(md.hierarchy.getChildren(obj), IMerlinObj.class);
        }

        @Override
        public String getDisplayName(IMerlinObj obj)
        {
            return MerlinUtil.getName(obj);
        }

        @Override
        public String getCategoryName(IMerlinObj obj)
        {
            return EntryPointFactory.get(obj).getCategoryName(md, obj);
        }

        public boolean isGroup(Object obj)
        {
            // Only Composite instances count as groups, whatever children the hierarchy reports
            // for other objects.
            return obj instanceof Composite;
        }

        @Override
        public boolean isAutoDeleteGroup(IMerlinObj obj)
        {
            return EntryPointFactory.get(obj).isAutoDeleteGroup(md, obj);
        }

        public int getNumChildren(Object obj)
        {
            return md.hierarchy.getNumChildren(obj);
        }

        public Collection<? extends IMerlinObj> flatten(Collection<?> objs)
        {
            return MerlinUtil.flatten(objs, IMerlinObj.class);
        }

        public <T> Collection<? extends T> flatten(Collection<?> objs, Class<T> type)
        {
            return MerlinUtil.flatten(objs, type);
        }

        @Override
        public boolean isDeletionUndoable(IMerlinObj obj)
        {
            return EntryPointFactory.get(obj).isDeleteUndoable(md, obj);
        }

        public Exception getDeletionError(Object obj)
        {
            EntryPoint<Object> ep = EntryPointFactory.get(obj);
            return ep.getDeletionErr(md, obj);
        }

        public <T> Class<? super T> getDomainRequiredType(T obj)
        {
            return EntryPointFactory.get(obj).getDomainRequiredType(md, obj);
        }

        public void showObjects(Window parent, String title, Collection<? extends IMerlinObj> objs)
        {
            ShowObjectsDialog<IMerlinObj> showObjs = new ShowObjectsDialog<>(parent, title, new EvdatorObjsList(md, "", false, true, objs)); //$NON-NLS-1$
            showObjs.doModal();
        }

        public <T extends IMerlinObj> guiComboBox<T> newComboBox(Class<?> type, List<T> objs, String nullName)
        {
            // A null value is shown with the caller's nullName, and every other value is shown by
            // its model name; the list is streamed again each time the source is read.
            ObjSource<T> objSrc = new ObjSource<>(null, val -> val == null ? nullName : MerlinUtil.getName(val), () -> objs.stream());
            return new MerlinComboBox<>(md, objSrc);
        }

        public <T extends IMerlinObj> Comparator<T> getSorter(Collection<? extends T> objs)
        {
            return MerlinUtil.getSorter(md, objs);
        }

        /**
         * This callback never adds replacement objects, so deletions that start here always
         * receive an empty addObjs.
         */
        public Collection<? extends IMerlinObj> gatherAddObjs(Deletion.DelInfo<EvdatorData, IMerlinObj> delInfo) throws CancelledException
        {
            // No replacement objects are added
            return Collections.emptyList();
        }

        public void performDelete(Collection<? extends IMerlinObj> restoreSel, Deletion.DelInfo<EvdatorData, IMerlinObj> delInfo, Collection<? extends IMerlinObj> addObjs, boolean undoable)
        {
            // try-with-resources releases the write lock when the block exits, including when it
            // exits with an exception.
            try (EvdatorData.WriteLock lock = md.lockWrite())
            {
                Undo.begin(Intl.intl("Delete")); //$NON-NLS-1$

                // The chain is broken before any other entry is added, so earlier steps cannot be
                // undone across this deletion.
                if (!undoable)
                    // If the deletion can't be undone, break the undo chain
                    Undo.insertEntry_breakChain(md);

                // The selection is saved and cleared before anything is deleted, so undoing
                // restores it and no deleted object stays selected.
                restoreSelection(restoreSel);
                delete(delInfo);

                IFilteredCollection<ISchematicComp> addComps = theUtil.filter(addObjs, ISchematicComp.class);
                assert addComps.isExclusive();
                // Any added components go in after the deletion and inside the same undo block, so
                // one undo reverts both.
                NewCompUtil.addSchematicComps(md, true, addComps);

                Undo.end(md);
            }
        }

        /**
         * Delete a object, and fix up dependencies.
         *
         * @param delInfo
         *            deletion info about the object(s) to delete
         */
        public void delete(Deletion.DelInfo<EvdatorData, IMerlinObj> delInfo)
        {
            // With nothing to delete, no undo entries are written and no references change.
            if (delInfo.delObjs().isEmpty())
                return;

            // Walking up through the parents means an object counts as doomed when it or any
            // ancestor is in delObjs; for example, the child of a deleted group is skipped even if
            // the child itself is not listed.
            Predicate<Object> isMarkedForDeletion = obj ->
            {
                while (obj != null)
                {
                    if (delInfo.delObjs().contains(obj))
                        return true;
                    obj = md.hierarchy.getParent(obj);
                }
                return false;
            };

            // Record undo entries that restore the original references before they are replaced
            // (a set prevents duplicates; the entries are processed in an arbitrary order)
            Set<RestoreInfo> toRestore = new LinkedHashSet<>();
            // First pass: only dependencies that have a callback, lie outside the deleted objects
            // and support replacement get an entry, the same filter the second pass applies.
            for (Map.Entry<IMerlinObj, IMerlinObj> entry : delInfo.replacements().entrySet())
            {
                IMerlinObj refObj = entry.getKey();
                Set<Dependency<EvdatorData, ? extends IDirectDependent<EvdatorData>, ? super Object, ? super IMerlinObj>> dependents = delInfo.deps()
                        .getDependents(refObj);
                for (Dependency<EvdatorData, ? extends IDirectDependent<EvdatorData>, ? super Object, ? super IMerlinObj> dep : dependents)
                {
                    if (dep.callback == null)
                        continue;
                    if (isMarkedForDeletion.test(dep.source))
                        // Ignore dependencies of objects that are themselves marked for deletion.
                        continue;
                    if (!dep.supportsReplacement())
                        continue;

                    // Record equality covers source, callback and reference, so the same triple
                    // reached through several dependencies is recorded once.
                    toRestore.add(new RestoreInfo(dep.source, dep.callback, refObj));
                }
            }
            // Every restore entry is written before any reference is replaced, so undo can bring
            // back the original links.
            toRestore.forEach(info -> info.callback().replDep().insertUndoEntry(md, info.src(), info.ref()));

            // Update any links to use the replacement objects
            for (Map.Entry<IMerlinObj, IMerlinObj> entry : delInfo.replacements().entrySet())
            {
                // Second pass: each surviving dependent is pointed at the replacement that the
                // framework chose for the deleted object.
                Set<Dependency<EvdatorData, ? extends IDirectDependent<EvdatorData>, ? super Object, ? super IMerlinObj>> dependents = delInfo.deps().getDependents(entry.getKey());
                for (Dependency<EvdatorData, ? extends IDirectDependent<EvdatorData>, ? super Object, ? super IMerlinObj> dep : dependents)
                {
                    if (dep.callback == null)
                        continue;
                    if (isMarkedForDeletion.test(dep.source))
                        // Ignore dependencies of objects that are themselves marked for deletion.
                        continue;
                    // The assertion expects any dependency that cannot be replaced to be a
                    // CONTAINED_BY link.
                    assert dep.supportsReplacement() || dep.link() == DLink.CONTAINED_BY;

                    if (!dep.supportsReplacement())
                        continue;
                    // The dependency is switched from the deleted object (the key) to its
                    // replacement (the value).
                    dep.replaceDependency(md, entry.getKey(), entry.getValue());
                }
            }

            // Once the replacements are in place, delete all objects marked for deletion
            for (IMerlinObj obj : delInfo.delObjs())
            {
                // Objects are deleted only after every reference has been redirected, so no
                // surviving dependent is left pointing at a deleted object.
                EntryPoint<IMerlinObj> ep = EntryPointFactory.get(obj);
                if (ep == null)
                    // If the type doesn't have an entry point defined, then it doesn't directly support deletion
                    continue;

                // Add an undo entry for the delete
                if (ep.isIndexed(md, obj))
                    Undo.insertUndoEntry_insert(md, obj);
                else
                    Undo.insertUndoEntry_add(md, obj);

                // The undo entry is written before the entry point removes the object.
                ep.delete(md, obj);
            }
        }

        private void restoreSelection(Collection<? extends IMerlinObj> objs)
        {
            // Only the current selection is saved for undo and cleared; the given objects are not reselected
            Undo.insertUndoEntry_restoreSelection(md);
            // Clearing happens after the undo entry is recorded, so undo brings back the earlier
            // selection.
            md.selection.clear();
        }
    }
}
