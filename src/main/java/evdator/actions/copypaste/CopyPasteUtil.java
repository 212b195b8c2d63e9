/*
 * Static helpers shared by copy and paste. They map a root class name to the composite under
 * EvdatorData that holds it, pick the deepest compatible composite along the selection's hierarchy
 * paths as a paste target, and give pasted objects unique names. They also check whether pasted
 * geometry overlaps existing schematic components, and insert an object as one undoable step under
 * a write lock, followed by a transform of its leaf objects. Handlers use getGeomPasteHints to
 * build hints and pasteIntoAndTransform to apply them. The warning builders print to standard
 * error and return a Warning for the user.
 */
package evdator.actions.copypaste;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.Warning;

import evdator.EntryPoint;
import evdator.EntryPointFactory;
import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.TransformAction;
import evdator.actions.Undo;
import evdator.data.Composite;
import evdator.data.GeomComposite;
import evdator.data.IMerlinObj;
import evdator.data.INamed;
import evdator.data.EvdatorData;
import evdator.data.schematics.FloorComposite;
import evdator.data.schematics.geom.ISchematicComp;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.geom.IMerlinGeomSrc;
import evdator.util.MerlinUtil;

/**
 * Utility class with static methods used by Copy, Paste, and PasteHandler classes.
 */
public class CopyPasteUtil {

    /**
     * Only the class names of GeomComposite and FloorComposite count as geometry roots; a null
     * name gives false because equals(null) is false.
     */
    public static boolean isGeomRoot(String mdRootClassName)
    {
        return GeomComposite.class.getName().equals(mdRootClassName) ||
               FloorComposite.class.getName().equals(mdRootClassName);
    }

    /**
     * Maps a geometry root class name to the matching field of md, either sceneGeom or floors. Any
     * other name throws IllegalArgumentException, so a caller should check isGeomRoot first.
     */
    public static Composite<IMerlinObj> getGeomRoot(EvdatorData md, String mdRootClassName)
    {
        Composite<? extends IMerlinObj> root = null;
        if (GeomComposite.class.getName().equals(mdRootClassName))
            root = md.sceneGeom;
        else if (FloorComposite.class.getName().equals(mdRootClassName))
            root = md.floors;
        else
            throw new IllegalArgumentException("No root for " + mdRootClassName);
        // The unchecked cast lets both roots be returned under one element type; it does not check
        // the actual element type of either composite.
        return (Composite<IMerlinObj>)root;
    }

    /**
     * For a given class to paste, gets the default Composite to paste obj into.
     * Note: the default may be overridden based on given selection and selected object hierarchy.
     */
    public static Composite<IMerlinObj> getDefaultRoot(EvdatorData md, IDomainObject pasteObj, String mdRootClassName)
    {
        // Geometry roots are resolved by class name alone, without consulting the object's entry
        // point.
        if (isGeomRoot(mdRootClassName))
            return getGeomRoot(md, mdRootClassName);

        // Every other class goes to the root composite that the object's EntryPoint gives for md.
        EntryPoint ep = EntryPointFactory.get(pasteObj);
        return ep.getRootComposite(md);
    }

    /**
     * Returns the class name of the top-level composite directly under md on the path to the
     * object's entry-point root. For example, a path [md, A, root] gives A's class name, and [md,
     * root] gives root's own class name. The empty string comes back when there is no root or the
     * root is not reached from md.
     */
    public static String getRootString(EvdatorData md, IDomainObject pasteObj)
    {
        String mdRootClassName = "";
        EntryPoint ep = EntryPointFactory.get(pasteObj);
        Composite root = ep.getRootComposite(md);
        if (root != null) {
            Object[] rootPath = md.hierarchy.getPath(root);
            if (rootPath.length > 1 && rootPath[0] == md)
                mdRootClassName = rootPath[1].getClass().getName();
        }
        return mdRootClassName;
    }

    /**
     * An insertIx of -1 appends through AddOp; any other value inserts at that index through
     * InsertOp. The op is performed at once and its result is recorded as an undo entry.
     */
    public static void pasteInto(EvdatorData md, Composite dest, IDomainObject pasteObj, int insertIx)
    {
        // add the pasted object to the correct paste location Composite
        Undo.UndoOp op = (insertIx != -1) ? new Undo.InsertOp(dest, Collections.singleton(pasteObj), insertIx) :
                         new Undo.AddOp(dest, Collections.singleton(pasteObj));
        Undo.insertEntry(md, op.perform());
    }

    /**
     * For each parent/child class pair in the map, a composite of the parent class accepts only
     * the child class, and the child class is accepted only by the parent class. A composite and
     * object that match no pair fall through to true.
     */
    public static boolean compositeCanContain(Composite comp, IDomainObject obj)
    {
        Map<Class, Class> exclusiveParentChildMap = new HashMap<>();

        for (Map.Entry<Class, Class> entry : exclusiveParentChildMap.entrySet()) {
            Class<Composite> parentClass   = entry.getKey();
            Class<IDomainObject> childClass = entry.getValue();

            if (parentClass.isAssignableFrom(comp.getClass())) {
                if (!childClass.isAssignableFrom(obj.getClass()))
                    return false;
            } else if (childClass.isAssignableFrom(obj.getClass())) {
                if (!parentClass.isAssignableFrom(comp.getClass()))
                    return false;
            }
        }
        return true;
    }

    /**
     * Walks the path from md downward and keeps the last composite that can contain pasteObj, so
     * the deepest compatible level wins; returns null if none qualifies.
     */
    private static Composite getDeepestComposite(IDomainObject pasteObj, Object[] path)
    {
        Composite deepest = null;
        for (Object obj : path)
            if (obj instanceof Composite && compositeCanContain((Composite)obj, pasteObj))
                deepest = (Composite)obj;
        return deepest;
    }

    @SuppressWarnings("unchecked")
    public static Composite getBestPasteTarget(EvdatorData md,
                                               IDomainObject pasteObj,
                                               Composite defaultRoot,
                                               Collection<Composite<IMerlinObj>> selectedComposites,
                                               Collection<IMerlinObj> selectedLeaves)
    {
        // get list of selected composites and leaves
        Set<Object> potentialTargets = new HashSet<>();
        // Adding the default root guarantees a candidate whose path, [md, defaultRoot], passes the
        // filter below, so a target exists whenever that root can contain the object.
        potentialTargets.add(defaultRoot); // always ensure default root is included
        potentialTargets.addAll(selectedComposites);
        potentialTargets.addAll(selectedLeaves);

        // obtain the hierarchy path for each selected object and save to compat
        // for each path, get the deepest compatible composite
        Map<Composite, Object[]> compatTargets = new HashMap<>();
        for (Object obj : potentialTargets) {
            Object[] path = md.hierarchy.getPath(obj);
            // path[1] is the top-level composite below md, so objects with no path, or lying under
            // some other root, are skipped and never become targets.
            if (path == null || path.length <= 1 || path[1] != defaultRoot) {
                continue;
            } else {
                Composite deepestComp = getDeepestComposite(pasteObj, path);
                if (deepestComp != null)
                    compatTargets.put(deepestComp, md.hierarchy.getPath(deepestComp));
            }
        }

        // sort to find the longest path to closest object
        List<Composite> sortedTargets = new ArrayList<>(compatTargets.keySet());
        // Sorts by path length, longest first, so the deepest composite leads; for example, a
        // selected composite at [md, root, group] beats the root at [md, root]. Equal lengths keep
        // no defined order, since the keys come from a HashMap.
        Collections.sort(sortedTargets, (a,b) -> {
            Object[] pathToA = compatTargets.get(a);
            Object[] pathToB = compatTargets.get(b);
            return Integer.compare(pathToB.length, pathToA.length);
        });

        // Null only when no candidate yielded a compatible composite.
        return compatTargets.isEmpty() ? null : sortedTargets.get(0);
    }

    /**
     * Acts only on INamed objects. A name not used by a future sibling is set back unchanged. The
     * first clash appends " - Copy", and later clashes try " - Copy (n)" from n = 2 upward. For
     * example, with siblings "Room" and "Room - Copy", pasting "Room" yields "Room - Copy (2)".
     */
    public static void renamePasteObj(Collection<INamed> siblingsToBe, IDomainObject pasteObj)
    {
        if (pasteObj instanceof INamed) {
            Collection<String> inUseNames = new HashSet<>();
            for (INamed siblingToBe : siblingsToBe)
                inUseNames.add(siblingToBe.getName());

            String srcName = ((INamed)pasteObj).getName();
            String dstName = srcName;
            if (inUseNames.contains(dstName))
                dstName = String.format("%s - Copy", srcName);
            for (int n = 2; inUseNames.contains(dstName); ++n)
                dstName = String.format("%s - Copy (%d)", srcName, n);
            ((INamed)pasteObj).setName(dstName);
        }
    }

    /**
     * Sets geomTransformShouldPrompt when the bounding box of the object's geometry, with a 1E-6
     * tolerance, hits any ISchematicComp found by the geometry locator. Hits of other types are
     * ignored, and every other hint field keeps its default.
     */
    public static PasteHints getGeomPasteHints(EvdatorData md, IDomainObject pasteObj)
    {
        PasteHints hints = new PasteHints();

        // check if geom intersects other geom. If so, prompt for transform
        ITest<AABox> test = (ITest)new AABoxTest(getBounds(pasteObj), 1E-6);
        List<ISchematicComp> hitComps = new ArrayList<>();
        IResult<IDisplayableGeomSrc> result = new IResult<IDisplayableGeomSrc>() {
            @Override public void mark(IDisplayableGeomSrc src, Containment ctmt)
            { if (src instanceof ISchematicComp) hitComps.add((ISchematicComp)src); }
        };

        md.geomLocation.getLocator().find(test, result, 3);
        hints.geomTransformShouldPrompt = !hitComps.isEmpty();
        return hints;
    }

    /**
     * Union of the bounds of every IMerlinGeomSrc in obj, with composites flattened first; with no
     * such elements the box stays as new AABox() leaves it.
     */
    private static AABox getBounds(IDomainObject<EvdatorData> obj)
    {
        // flatten composites
        Collection<IMerlinGeomSrc> elems = flattenToType(obj, IMerlinGeomSrc.class);
        AABox bounds = new AABox();
        for (IMerlinGeomSrc elem : elems)
            bounds.add(elem.getBounds());
        return bounds;
    }

    /**
     * A composite is flattened to its members of the given type, and a leaf of that type comes
     * back as a one-element list. Anything else, null included, trips the assertion when
     * assertions are enabled; otherwise it gives an empty list.
     */
    public static <T> Collection<T> flattenToType(IDomainObject<EvdatorData> obj, Class<T> type)
    {
        if (obj instanceof Composite)
            return ((Composite<?>)obj).flatten(type);
        else if (obj != null && type.isAssignableFrom(obj.getClass()))
            return Arrays.asList((T)obj);

        assert false: "Unknown geom element: " + (obj != null ? obj.getClass() : "");
        return Collections.<T>emptyList();
    }

    public static void pasteIntoAndTransform(EvdatorData md,
                                             EvdatorApp app,
                                             IDomainObject pasteObj,
                                             PasteHints hints,
                                             Consumer<? super IDomainObject> pastedObjs,
                                             Composite<IMerlinObj> insertRoot,
                                             int insertIx,
                                             boolean shouldRename)
    {
        // Collected up front; only the non-composite members of this list are transformed below.
        Collection<IMerlinObj> merlinObjs = flattenToType(pasteObj, IMerlinObj.class);

        // The whole paste runs under md's write lock, which try-with-resources releases even on
        // failure. The outer undo group bundles the selection entry, the rename, the insert and
        // the transform into one undo step.
        try (EvdatorData.WriteLock lock = md.lockWrite()) {
            Undo.begin(Intl.intl("Set Offset"));
            Undo.insertUndoEntry_restoreSelection(md);

            // prevent duplicate names
            if (shouldRename) {
                // Renaming happens before the insert, so the object is compared only with its
                // future siblings and not with itself.
                Collection<INamed> nameSibs = insertRoot.getMembers(INamed.class);
                renamePasteObj(nameSibs, pasteObj);
            }

            // paste object into insertRoot
            pasteInto(md, insertRoot, pasteObj, insertIx);

            // transform objects if chosen
            Undo.begin("", false);
            try {
                List<SchematicRoom> toClean = new ArrayList<>();
                List<IMerlinObj> toPostUpdate = new ArrayList<>();
                // Leaf objects are transformed by hints.geomTransform, and the SchematicRooms
                // reported through toClean are handed to SchematicRoom.cleanup afterwards.
                TransformAction.transform(app, md, toClean::add, toPostUpdate::add,
                                          merlinObjs.stream().filter(o -> !(o instanceof Composite)).collect(Collectors.toList()),
                                          0,
                                          hints.geomTransform);
                // delete superfluous SchematicRooms
                SchematicRoom.cleanup(md, toClean);
            } finally {
                Undo.end(md);
            }
            Undo.end(md);
        }
        // Reported only after the write lock is released.
        pastedObjs.accept(pasteObj);
    }

    public static boolean validInsertRoot(Class caller,
                                          IDomainObject pasteObj,
                                          IDomainObject pasteLoc,
                                          Consumer<? super Warning> warnings)
    {
        // Adds a warning only when pasteLoc is null; the return value tells the caller whether to
        // go on with that object.
        if (pasteLoc == null)
            warnings.accept(getInsertRootWarning(caller, pasteObj));
        return pasteLoc != null;
    }

    public static Warning getInsertRootWarning(Class caller, IDomainObject obj)
    {
        // The user message labels the object as "name:SimpleClassName", while the stderr line
        // names the calling class.
        String name = String.format("%s:%s", MerlinUtil.getName(obj), obj.getClass().getSimpleName());
        System.err.printf("[WARN] [%s] unable to determine valid insert location: %s%n", caller.getName(), obj);
        return new Warning(Intl.intl("Unable to determine valid insert location."),
                           String.format(Intl.intl("%s object was not pasted."), name));
    }

    /**
     * onCopy picks the detail text, "was not copied" or "was not pasted"; the title uses the
     * object's simple class name.
     */
    public static Warning getPasteSupportWarning(IDomainObject obj, boolean onCopy)
    {
        String name = String.format("%s:%s", MerlinUtil.getName(obj), obj.getClass().getSimpleName());
        System.err.printf("[WARN] [%s] unsupported object skipped: %s%n", Paste.class.getName(), obj);
        return new Warning(String.format(Intl.intl("%s is not currently supported for copy/paste."), obj.getClass().getSimpleName()),
                           onCopy ? String.format(Intl.intl("%s was not copied."), name) : String.format(Intl.intl("%s was not pasted."), name));
    }

    /**
     * The title names the dependency's class, and the detail names the dependent's class and the
     * removed dependency.
     */
    public static Warning getPasteDependencySupportWarning(IDirectDependent dependent, IDomainObject dependency)
    {
        String name = String.format("%s:%s", MerlinUtil.getName(dependency), dependency.getClass().getSimpleName());
        System.err.printf("[WARN] [%s] unresolved paste dependency %s%n", Paste.class.getName(), dependency);
        return new Warning(String.format(Intl.intl("%s is not currently supported for copy/paste."), dependency.getClass().getSimpleName()),
                           String.format(Intl.intl("%1$s paste dependency: %2$s was removed."), dependent.getClass().getSimpleName(), name));
    }
}
