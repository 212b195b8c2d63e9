/*
 * Shows and hides model objects and reports whether an object is visible, including floor
 * clipping: showing any floor-clipped object also shows every floor. setVisibility reduces both
 * requests to objects that support the visibility property locally. It inserts undo entries for
 * the selection and for each object's visibility, then applies the changes through each object's
 * entry point. isVisible combines the visibility and enabled properties with the model view's
 * per-class visibility. For floor-clipped geometry it also tests the object's bounds against hulls
 * from getVisibleFloorHulls, which callers compute once and pass in.
 */
package evdator.actions;

import java.util.Collection;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.PropValue;

import evdator.EntryPoint;
import evdator.EntryPointFactory;
import evdator.EvdatorApp;
import evdator.data.GeomComposite;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.geom.IMerlinGeomSrc;
import evdator.mv.ModelView;
import evdator.mv.displays.GlobalDisplayMgr;
import evdator.util.MerlinUtil;

/**
 * Sets visibilities, including floor clipping.
 */
public class Visibility {

    /**
     * The hideFirst flag decides which request wins when an object is in both and which change is
     * applied last. For example, an object listed in both ends up hidden when hideFirst is false
     * and shown when it is true.
     */
    public static void setVisibility(EvdatorData md, Collection<?> toShow,
            Collection<?> toHide, boolean hideFirst) {
        // The sets compare objects by identity and keep insertion order, so distinct but equal
        // objects stay separate and changes are applied in flattening order.
        Function<Collection<?>, Set<IMerlinObj>> flattenToSupported
                = coll -> new LinkedIdentityHashSet(MerlinUtil.flatten(coll,
                        IMerlinObj.class,
                        o -> o.isSupportedLocally(EvdatorData.VISIBILITY)
                ));

        Set<IMerlinObj> showObjs = flattenToSupported.apply(toShow),
                hideObjs = flattenToSupported.apply(toHide);

        // Only the show request is checked, so hiding a clipped object never forces the floors on.
        if (containsClipped(md, toShow)) {
            // for floor clipping, show all floors and all selected floors. show all other selected items that also apply individually.
            hideObjs.removeAll(md.floors.getMembers());
            showObjs.addAll(md.floors.getMembers());
        }

        // Every undo entry, the selection entry first, is inserted before any visibility changes,
        // so undo restores each object's earlier state.
        Consumer<Set<IMerlinObj>> insertRestoreVis
                = objs -> objs.forEach(obj -> obj
                        .insertUndoEntry_propRestore(EvdatorData.VISIBILITY));
        if (hideFirst) {
            hideObjs.removeAll(showObjs); // never attempt to show and hide the same object
            Undo.insertUndoEntry_restoreSelection(md);
            insertRestoreVis.accept(hideObjs);
            insertRestoreVis.accept(showObjs);
            setVisibility(md, hideObjs, false);
            setVisibility(md, showObjs, true);
        } else {
            showObjs.removeAll(hideObjs); // never attempt to show and hide the same object
            Undo.insertUndoEntry_restoreSelection(md);
            insertRestoreVis.accept(showObjs);
            insertRestoreVis.accept(hideObjs);
            setVisibility(md, showObjs, true);
            setVisibility(md, hideObjs, false);
        }
    }

    /**
     * Check if a set of objects use floor clipping.
     */
    private static boolean containsClipped(EvdatorData md, Collection<?> objs) {
        // With no running app there is no display manager, so nothing counts as clipped and the
        // floor step is skipped.
        EvdatorApp app = EvdatorApp.getApp();
        if (app == null) {
            return false;
        }
        GlobalDisplayMgr dispMgr = app.getModelView().getDisplayManager();

        for (Object o : MerlinUtil.flatten(objs)) {
            if (dispMgr.isClippedByFloor(o)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each object's entry point performs the change; no undo entries are written here, so callers
     * must insert them first.
     */
    private static void setVisibility(EvdatorData vd,
            Collection<? extends IMerlinObj> objs, boolean visibility) {
        for (IMerlinObj obj : objs) {
            EntryPoint<IMerlinObj> ep = EntryPointFactory.get(obj);
            ep.setVisible(vd, obj, visibility);
        }
    }

    /**
     * Only floors whose own visibility is true contribute a clipping region, so hiding a floor
     * also hides clipped geometry that overlaps no other visible floor.
     */
    public static ConvexHull[] getVisibleFloorHulls(EvdatorData vd) {
        Floor[] visibleFloors = vd.floors.getMembers(Floor.class).stream()
                .filter(GeomComposite::isVisible)
                .toArray(Floor[]::new);
        return vd.floors.getClippingRegions(visibleFloors);
    }

    /**
     * The checks run in order and the first failing one returns false. A mixed (non-uniform)
     * visibility or enabled value does not hide the object; only a uniform false does. If the hull
     * array is empty, every floor-clipped geometry object is reported hidden.
     */
    public static boolean isVisible(EvdatorData vd, IMerlinObj obj,
            ConvexHull[] visibleFloorHulls) {
        PropValue<Boolean> visibleProp = obj.getWithDetails(EvdatorData.VISIBILITY);

        if (visibleProp.isUnsupported() || visibleProp.isUniform() && !visibleProp.get()) {
            return false;
        }

        PropValue<Boolean> enabledProp = obj.getWithDetails(EvdatorData.ENABLED);
        if (enabledProp.isUniform() && !enabledProp.get()) {
            return false;
        }

        ModelView modelView = EvdatorApp.getApp().getModelView();

        if (!modelView.isVisible(obj.getClass())) {
            return false;
        }

        // Clipped geometry counts as visible only when its axis-aligned bounds overlap at least
        // part of some visible floor hull; the first match ends the search.
        if (obj instanceof IMerlinGeomSrc
                && modelView.getDisplayManager().isClippedByFloor(obj)) {

            IMerlinGeomSrc geomSrc = (IMerlinGeomSrc) obj;
            AABox objBounds = geomSrc.getBounds();
            boolean intersectsFloor = false;

            for (ConvexHull hull : visibleFloorHulls) {
                if (hull.containsAtLeastPart(objBounds)) {
                    intersectsFloor = true;
                    break;
                }
            }

            if (!intersectsFloor) {
                return false;
            }
            
            return true;
        }

        return true;
    }
}
