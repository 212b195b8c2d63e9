/*
 * Moves selected model objects by geometric transforms, or copies them and moves the copies, and
 * then re-runs room subtraction and floor assignment on the result. Callers first gather
 * candidates with getValidObjs, which expands floors and top-level groups into their members and
 * keeps only objects that carry geometry. With zero copies, the single transform is applied in
 * place under one restore undo entry. Otherwise each transform makes a renamed copy of every
 * source object, adds it to the original's parent group and records a delete undo entry for it.
 * Subtraction, floor sorting and the post-update callback then run over the affected objects, and
 * in the copy case the copies become the new selection.
 */
package evdator.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import lombok.SneakyThrows;

import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.data.INamed;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.geom.ISchematicComp;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.geom.IMerlinGeomSrc;
import evdator.util.MerlinUtil;

public class TransformAction extends AMerlinOp {

    /**
     * Does nothing; the action's work is reached only through the static methods below.
     */
    @Override
    public void run(EvdatorApp app, EvdatorData md) {
        // do nothing.
    }

    public static Collection<IMerlinGeomSrc> getGeom(EvdatorData md, Collection<? extends IMerlinObj> objs) {
        return MerlinUtil.flatten(objs, IMerlinGeomSrc.class);
    }
    /**
     * Changes the set returned by the selection, expanding roots first. A composite is kept only
     * if some nested member at any depth is a geometry source.
     */
    public static Set<IMerlinObj> getValidObjs(EvdatorData md) {
        Set<IMerlinObj> selObjs = md.selection.getSelected(IMerlinObj.class);
        flattenRoots(md, selObjs);

        return MerlinUtil.filter(selObjs, new Predicate<IMerlinObj>() {
            @Override
            public boolean test(IMerlinObj o) {
                if (o instanceof Composite) {
                    return !((Composite<?>)o).getDeepMembers(IMerlinGeomSrc.class).isEmpty();
                } else {
                    return o instanceof IMerlinGeomSrc;
                }
            }
        });
    }

    // promotes members to their parents if all of their parent's members are in selection
    private static Collection<? extends IMerlinObj> promoteSelection(EvdatorData md, Set<IMerlinObj> selection) {
        // Each pass collects the parents of members not yet promoted. It promotes every parent
        // whose children are all selected and that has no selected ancestor, and swaps its
        // children out for it. Passes repeat until one promotes nothing, so a full selection
        // climbs level by level. Example: rooms A and B are the only children of group G, and G is
        // the only child of floor F; pass one replaces A and B with G, pass two replaces G with F,
        // and pass three returns. The caller's set is changed in place and returned.
        Set<IMerlinObj> newSelObjs = new LinkedIdentityHashSet<>();
        List<Object> remSelObjs = new ArrayList<>();
        Set<IMerlinObj> testParents = new LinkedIdentityHashSet<>(); // these might be partially selected

        while (true) {
            // 1. list parents
            for (IMerlinObj obj : selection) {
                if (newSelObjs.contains(obj)) continue;

                Object parent = md.hierarchy.getParent(obj);
                if (parent instanceof IMerlinObj) testParents.add((IMerlinObj)parent);
            }

            // 2. check if any parents contain all members
            for (IMerlinObj parent : testParents) {
                // The ancestor walk starts at the parent itself, so a parent that is already
                // selected or was promoted earlier in this pass is also skipped.
                if (containsAncestor(newSelObjs, selection, md, parent)) {
                    // dont allow a parent to be selected if we already have an ancestor
                    continue;
                }

                if (selection.containsAll(md.hierarchy.getChildren(parent))) {
                    newSelObjs.add(parent);
                    remSelObjs.addAll(md.hierarchy.getChildren(parent));
                }
            }

            // 3. check for termination
            if (newSelObjs.isEmpty() && remSelObjs.isEmpty()) {
                // no more selections were replaced; no more promotions needed
                return selection;
            } // else

            // 4. update selection
            selection.removeAll(remSelObjs);
            selection.addAll(newSelObjs);
            newSelObjs.clear();
            remSelObjs.clear();
            testParents.clear();

            // 5. loop and promote more
        }
    }

    /**
     * Used by promoteSelection to prevent selection of parent when an ancestor is also in the selection.
     *
     * Instead, we are testing the "parent" as specified in the hierarchy table rather than in the composite.
     */
    private static boolean containsAncestor(Set<IMerlinObj> set1, Set<IMerlinObj> set2, EvdatorData md, Object obj) {
        // Climbs hierarchy parents until it reaches something that is not a model object, such as
        // a null top, which ends the walk with false.
        while (true) {
            if (obj instanceof IMerlinObj) {
                if (set1.contains(obj) || set2.contains(obj)) {
                    return true;
                } // else

                obj = md.hierarchy.getParent(obj);
            } else {
                return false;
            }
        }
    }

    /**
     * Replaces floors and top-level groups in the set by their members, recursing so that nested
     * roots are expanded too. Changes are gathered first and applied after the loop, because the
     * set cannot be modified while it is being iterated.
     */
    private static void flattenRoots(EvdatorData md, Set<IMerlinObj> objs) {
        List<IMerlinObj> toAdd = new ArrayList<>();
        List<IMerlinObj> toRemove = new ArrayList<>(); // removed after iteration
        for (IMerlinObj obj : objs) {
            flattenRoots(md, obj, toAdd, toRemove);
        }
        objs.removeAll(toRemove);
        objs.addAll(toAdd);
    }

    /**
     * Returns true when obj was a root and has been replaced, so the caller must not add it; false
     * tells the caller to keep it as it is.
     */
    private static boolean flattenRoots(EvdatorData md, IMerlinObj obj, List<IMerlinObj> addObjs, List<IMerlinObj> removeObjs) {
        if (!(obj instanceof Composite)) return false; // nothing to do

        Composite<? extends IMerlinObj> group = (Composite<? extends IMerlinObj>) obj;

        // floors and root groups are replaced by their members
        if (!isDuplicateRoot(md, group)) {
            return false;
        }

        removeObjs.add(group);

        for (IMerlinObj child : group.getMembers()) {
            if (!flattenRoots(md, child, addObjs, removeObjs)) {
                addObjs.add(child);
            }
        }
        return true;
    }

    private static boolean isDuplicateRoot(EvdatorData md, Composite<?> group) {
        // A group counts as a root if it is a Floor or a direct child of the data model.
        return group instanceof Floor || md.getChildren().contains(group);
    }

    public static List<List<IMerlinObj>>
    transform(final EvdatorApp app, final EvdatorData md,
              final Consumer<? super SchematicRoom> toClean, Consumer<? super IMerlinObj> toPostUpdate,
              Collection<? extends IMerlinObj> objs, int numCopies, TransformInfo... xforms) {
        return transformImpl(app, md, toClean, toPostUpdate, objs, numCopies, xforms);
    }

    /**
     * Bit 1 is set only when no transform contains a scaling step, searched from last step to
     * first. Example: a translate plus a rotate gives 1; if any one transform scales, the result
     * is 0.
     */
    public static int getSubtractOptions(TransformInfo... xforms) {
        int sopts = 0;
        boolean noScaling = Stream.of(xforms)
        .map(ti -> ti.xform)
        .allMatch(xform -> 
            TransformUtil.findTransformLastToFirst(xform, TransformUtil.SCALING_FILTER) == null);
        if (noScaling) {
            sopts |= 1; // no scaling in any transform
        }
        return sopts;
    }

    private static List<List<IMerlinObj>>
    transformImpl(final EvdatorApp app, final EvdatorData md,
                  final Consumer<? super SchematicRoom> toClean, Consumer<? super IMerlinObj> toPostUpdate,
                  Collection<? extends IMerlinObj> objs, int numCopies, TransformInfo... xforms)
    {
        // Either in place (numCopies 0 with exactly one transform) or one transform per copy, e.g.
        // numCopies 3 with three transforms; enforced only when assertions are enabled.
        assert( (numCopies == 0 && xforms.length == 1) || xforms.length == numCopies);

        int sopts = getSubtractOptions(xforms);

        // in-place transforms
        if (numCopies == 0) {

            Set<IMerlinObj> srcObjs = new LinkedIdentityHashSet<>(objs);
            Predicate<IMerlinObj> copyXformFilter = getCopyXformFilter(md, srcObjs);

            // record an undo entry restoring the objects
            Collection<IMerlinObj> rest = MerlinUtil.flatten(srcObjs, IMerlinObj.class);
            // Recorded before any geometry changes and covering every nested member, so undo
            // brings back the state from before the transform.
            Undo.insertUndoEntry_restore(md, rest);

            TransformInfo xform = xforms[0];
            List<SchematicRoom> subtractors = new ArrayList<>();
            // Only geometry sources reached by flattening are moved; moved rooms are collected so
            // they can be subtracted afterwards.
            for (IMerlinGeomSrc src : getGeom(md, theUtil.filter(srcObjs, copyXformFilter))) {
                src.transform(xform);
                if (src instanceof SchematicRoom) subtractors.add((SchematicRoom) src);
            }

            SubtractAction.subtract(app, md, sopts, toClean, subtractors);

            // Floors are reassigned after the move, because moved components may now belong to a
            // different floor.
            Collection<ISchematicComp> sortable = FloorSortActions.getSortableObjs(md, srcObjs);
            FloorSortActions.updateComponentFloors(md, sortable);
            srcObjs.forEach(toPostUpdate);
            // The in-place path creates no objects, so no copy lists are returned.
            return Collections.EMPTY_LIST;
        } // in-place


        Set<IMerlinObj> srcObjs = new LinkedIdentityHashSet<>(objs);
        Predicate<IMerlinObj> copyXformFilter = getCopyXformFilter(md, srcObjs);
        List<List<IMerlinObj>> newObjs = new ArrayList<>(numCopies);

        // create copies in hierarchy (no subtractions yet)
        int copy = 0;
        for (TransformInfo ti : xforms) {

            // construct a copy map for this transform
            Map<IMerlinObj, IMerlinObj> copyMap = new LinkedIdentityHashMap<>();

            // for this particular index
            List<IMerlinObj> copiedObjs = new ArrayList<>(objs.size());
            newObjs.add(copiedObjs);

            // The counter starts at 1, so the first transform's copies get the postfix built from
            // 1 and the next from 2; for example, a room named Lobby can become Lobby_1, then
            // Lobby_2.
            String copyNamePostfix = String.format(Intl.intl("_%s"), ++copy);
            for (IMerlinObj obj : theUtil.filter(srcObjs, copyXformFilter)) {
                // A fresh copyMap per transform maps every original, at any depth, to its copy for
                // this transform only.
                IMerlinObj newObj = copy(md, copyMap, ti, obj);
                if (newObj == obj) continue; // don't copy or annotate

                renameCopy(newObj, copyNamePostfix);

                // Requires each source's hierarchy parent to be a Composite; the copy is added to
                // the same group as its original.
                Composite<?> parent = (Composite<?>) md.hierarchy.getParent(obj);

                // create an undo entry for the element deletion
                Undo.insertUndoEntry_delete(md, parent, newObj);

                parent.add(newObj);
                copiedObjs.add(newObj);
            } // for each obj (copy)
            fixRefs(srcObjs, copyMap);
        } // for transform

        // update floors: list of sortable comps
        List<ISchematicComp> sortableComps = new ArrayList<>();
        for (List<IMerlinObj> xformedObjs : newObjs) {
            sortableComps.addAll(FloorSortActions.getSortableObjs(md, xformedObjs));
        }
        FloorSortActions.updateComponentFloors(md, sortableComps);

        // all copies are now in hierarchy; now subtract each copy together with the later copies
        for (int m = 0; m < newObjs.size(); ++m) {
            // Each pass takes the objects of copy m plus those of every later copy. With three
            // copies, the passes cover copies 0 to 2, then 1 to 2, then 2 alone.
            List<IMerlinObj> xformedObjs = new ArrayList<>(newObjs.get(m));
            for (int n = m + 1; n < newObjs.size(); ++n) {
                xformedObjs.addAll(newObjs.get(n));
            }

            Collection<SchematicRoom> newXformedRooms = MerlinUtil.flatten(xformedObjs, SchematicRoom.class);
            // Every room is passed to toClean before it enters the subtraction.
            newXformedRooms.forEach(toClean);
            SubtractAction.subtract(app, md, sopts, toClean, newXformedRooms);
        }

        // select all copies and update
        md.selection.clear();
        for (List<IMerlinObj> xformedObjs : newObjs) {
            for (IMerlinObj obj : xformedObjs) {
                toPostUpdate.accept(obj);


                // don't select copies that are not in the hierarchy
                if (md.hierarchy.getParent(obj) != null) {
                    md.selection.select(obj);
                }
            }
        } // for each xform
        return newObjs;
    }

    /**
     * Appends the postfix to named objects and recurses into the children of non-composite
     * objects. A composite's members keep their cloned names, because the copy loop renames only
     * top-level sources.
     */
    private static void renameCopy(IMerlinObj newObj, String copyNamePostfix) {
        if (newObj instanceof INamed) {
            String newName = ((INamed)newObj).getName() + copyNamePostfix;
            ((INamed)newObj).setName(newName);
        }

        if (!(newObj instanceof Composite<?>)) {
            for (IMerlinObj child : newObj.getChildren()) {
                renameCopy(child, copyNamePostfix);
            }
        }
    }

    /**
     * Geometry sources are cloned and then transformed; other leaf objects are cloned unchanged.
     * Composites are cloned, emptied and refilled with recursive copies, so a copied group holds
     * only the new copies. Checked exceptions from clone are rethrown unchecked.
     */
    @SneakyThrows
    private static IMerlinObj copy(EvdatorData md, Map<IMerlinObj, IMerlinObj> copyMap, TransformInfo ti, IMerlinObj obj) {

        IMerlinObj copiedObj;
        if (!(obj instanceof Composite<?>)) {
            if (obj instanceof IMerlinGeomSrc) {
                IMerlinGeomSrc newObj = (IMerlinGeomSrc) ((IMerlinGeomSrc) obj).clone();
                newObj.transform(ti);
                copiedObj = (IMerlinObj) newObj;
            } else {
                copiedObj = (IMerlinObj) obj.clone();
            }
        } else {
            Composite<? extends IMerlinObj> group = (Composite<? extends IMerlinObj>) obj;
            Composite<? extends IMerlinObj> newGroup = group.clone();
            newGroup.clear();
            for (IMerlinObj child : group.getMembers()) {
                newGroup.add(copy(md, copyMap, ti, child));
            }
            copiedObj = newGroup;
        }

        // record the copy
        copyMap.put(obj, copiedObj);

        return copiedObj;
    }

    /**
     * Rejects members of an empty set, so every object passes in both the in-place and the copy
     * paths.
     */
    private static Predicate<IMerlinObj> getCopyXformFilter(EvdatorData md, Set<IMerlinObj> xformObjs) {
        // no objects are excluded
        Set<IMerlinObj> excludeObjs = new IdentityHashSet<>();

        return Filters.reject(excludeObjs);
    }

    private static void fixRefs(Collection<? extends IMerlinObj> copyObjs, Map<IMerlinObj, IMerlinObj> copyMap) {
        // looks up the copy of each obj; no references are changed
        for (IMerlinObj obj : MerlinUtil.flatten(copyObjs, IMerlinObj.class)) {
            obj = copyMap.get(obj);
        }
    }
}
