/*
 * Keeps geometry sources in two stores so they can be found by region. Items with finite bounds go
 * into an R-tree under the box they returned when added, and items with null or infinite bounds go
 * into a linked set. A query runs a box test against the tree and then reports every member of the
 * set as intersecting, without testing it. Visibility comes from the shared data object and
 * enablement from each object's ENABLED detail, and option bits decide whether hidden or disabled
 * items are reported. Tree entries keep their old box, so callers must call update after an
 * object's bounds change.
 */
package evdator.geom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.RTree;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;

import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;

/**
 * A <code>GeomLocator</code> allows efficient location of geometry nodes in space.
 *
 */
public class GeomLocator {

    /**
     * Option bits for find, combined with bitwise OR. INCLUDE_INVISIBLE also reports items the
     * data marks as not visible, which are skipped by default.
     */
    public static final int INCLUDE_INVISIBLE = 0x1;
    /**
     * Also reports items whose ENABLED detail is false, which are skipped by default.
     */
    public static final int INCLUDE_DISABLED = 0x2;
    /**
     * Skips the tree search, so only the unbounded set is reported; for example, options 0x5
     * reports hidden unbounded items and nothing from the tree.
     */
    public static final int EXCLUDE_FINITE = 0x4;

    /**
     * Answers the visibility check for every query.
     */
    private final EvdatorData d_data;

    /**
     * Holds bounded items, each under the box it had when added; the constructor passes its two
     * size arguments straight to the tree.
     */
    private final RTree<IDisplayableGeomSrc> d_finite;
    /**
     * Holds items whose bounds are null or infinite, which cannot be placed in the tree.
     */
    private final Set<IDisplayableGeomSrc> d_infinite;

    public GeomLocator(EvdatorData data) {
        d_data = data;
        d_finite = new RTree<>(2, 16);
        d_infinite = new LinkedIdentityHashSet<>();
    }

    /**
     * Covers only the tree's items; unbounded items do not widen it.
     */
    public AABox getBounds() {
        return d_finite.getBoundingBox();
    }

    /**
     * Returns the box stored in the tree, which can differ from the object's current bounds until
     * update is called. Returns null for unbounded items and for anything that is not a geometry
     * source.
     */
    public AABox getBounds(Object obj) {
        if (obj instanceof IDisplayableGeomSrc && !d_infinite.contains(obj)) {
            return d_finite.getBounds((IDisplayableGeomSrc)obj);
        }
        else {
            // not in tree
            return null;
        }
    }

    /**
     * Forwarded to the tree; pair each call with resumeCondensing, as the remove methods do around
     * their edits.
     */
    public void pauseCondensing() {
        d_finite.pauseCondensing();
    }

    public void resumeCondensing() {
        d_finite.resumeCondensing();
    }

    /**
     * Sorts the item by its bounds at this moment; a null box counts as unbounded, so such an item
     * goes into the set rather than the tree.
     */
    public void add(IDisplayableGeomSrc geom) {

        AABox bounds = geom.getBounds();
        if (bounds == null || bounds.isInfinite()) {
            d_infinite.add(geom);
        }
        else {
            d_finite.insert(bounds, geom);
        }
    }

    public void add(Collection<? extends IDisplayableGeomSrc> searchGeom) {
        for (IDisplayableGeomSrc snapper : searchGeom) {
            add(snapper);
        }
    }

    /**
     * Tries the set first and falls back to the tree only when the set did not hold the item.
     * Returns true whenever the set held it, and otherwise whatever the tree's removal reports.
     */
    public boolean remove(IDisplayableGeomSrc geom) {

        pauseCondensing();
        boolean result = true;
        if (!d_infinite.remove(geom)) {
            result = d_finite.remove(geom);
        }
        resumeCondensing();

        return result;
    }

    /**
     * Returns true only if every removal returned true. The loop does not stop at a failure, so
     * every item is still attempted.
     */
    public boolean remove(Collection<? extends IDisplayableGeomSrc> searchGeom) {
        pauseCondensing();
        boolean result = true;
        for (IDisplayableGeomSrc snapper : searchGeom) {
            result &= remove(snapper);
        }
        resumeCondensing();

        return result;
    }

    /**
     * Removing and re-adding re-reads the bounds. This replaces a stale box in the tree and moves
     * the item between tree and set if it became bounded or unbounded.
     */
    public void update(IDisplayableGeomSrc geom) {
        remove(geom);
        add(geom);
    }

    /**
     * Tree hits pass through the visibility and enabled filter. Then each passing unbounded item
     * is marked INTERSECTS without running the test, so unbounded items are reported for any query
     * region.
     */
    public void find(ITest<AABox> test, IResult<? super IDisplayableGeomSrc> result, int options) {

        // finite
        if ((options & EXCLUDE_FINITE) == 0) {
            find(test, result, d_finite, options);
        }

        // infinite
        find(result, d_infinite, options);
    }

    public <T extends IDisplayableGeomSrc> Collection<T> find(ITest<AABox> test, Class<T> type, int options) {
        return find(test, type, Predicates.alwaysTrue(), options);
    }

    public <T extends IDisplayableGeomSrc> void find(ITest<AABox> test, Class<T> type, int options,
                                                     Consumer<? super T> result)
    {
        find(test, type, Predicates.alwaysTrue(), options, result);
    }

    /**
     * Collects matches into a new list in the order they are reported: tree hits first, then
     * unbounded items.
     */
    public <T extends IDisplayableGeomSrc> Collection<T> find(ITest<AABox> test,
                                                              Class<T> type,
                                                              Predicate<? super T> filter,
                                                              int options)
    {
        List<T> result = new ArrayList<>();
        find(test, type, filter, options, result::add);
        return result;
    }

    /**
     * Adapts a typed filter and consumer to the untyped result callback. The containment argument
     * is ignored, and items of other types are dropped before the filter sees them.
     */
    public <T extends IDisplayableGeomSrc> void find(ITest<AABox> test,
                                                     Class<T> type,
                                                     Predicate<? super T> filter,
                                                     int options,
                                                     Consumer<? super T> result)
    {
        find(test, (given0, given1) -> {
            IDisplayableGeomSrc obj = given0;
            if (type.isInstance(obj) && filter.test(type.cast(obj))) {
                result.accept(type.cast(obj));
            }
        }, options);
    }

    /**
     * When both include bits are set, the caller's result is used as is; otherwise a wrapper
     * checks each hit. Example: options 0x1 keeps hidden items but still drops disabled ones.
     */
    private void find(ITest<AABox> test, IResult<? super IDisplayableGeomSrc> result,
                      RTree<IDisplayableGeomSrc> finiteGeom, int options)
    {
        // handle invisibility and disabled setting
        IResult<? super IDisplayableGeomSrc> res = result;
        if ((options & INCLUDE_INVISIBLE) == 0 || (options & INCLUDE_DISABLED) == 0)  {
            res = new IResult<IDisplayableGeomSrc>() {
                @Override
                public void mark(IDisplayableGeomSrc obj, Containment ctmt) {
                    if ((options & INCLUDE_INVISIBLE) == 0 && !isVisible(obj)) {
                        return;
                    }

                    if ((options & INCLUDE_DISABLED) == 0 && !isEnabled(obj)) {
                        return;
                    }

                    result.mark(obj, ctmt);
                }
            };
        }

        finiteGeom.find(test, res);
    }

    /**
     * True only for items held in the unbounded set; false for items in the tree and for items not
     * stored at all.
     */
    public boolean isInfinite(IDisplayableGeomSrc src) {
        return d_infinite.contains(src);
    }

    /**
     * Checks each set member against the same include bits as tree hits.
     */
    private void find(IResult<? super IDisplayableGeomSrc> result,
                      Set<IDisplayableGeomSrc> infiniteGeom, int options)
    {
        for (IDisplayableGeomSrc geom : infiniteGeom) {
            if (((options & INCLUDE_INVISIBLE) != 0 || isVisible(geom)) &&
                ((options & INCLUDE_DISABLED) != 0 || isEnabled(geom)))
            {
                result.mark(geom, Containment.INTERSECTS);
            }
        }
    }

    private boolean isVisible(IDisplayableGeomSrc geom) {
        return d_data.isVisible(geom);
    }

    /**
     * Objects that are not IMerlinObj, and IMerlinObj with no ENABLED value, count as enabled;
     * subclasses may override this.
     */
    protected boolean isEnabled(IDisplayableGeomSrc obj) {
        if (obj instanceof IMerlinObj) {
            IMerlinObj mobj = (IMerlinObj)obj;
            return mobj.getWithDetails(EvdatorData.ENABLED).orElse(true);
        }
        else {
            return true;
        }
    }

    /**
     * Both the tree and the infinite set are cleared.
     */
    public void reset() {
        d_finite.clear();
        d_infinite.clear();
    }
}
