package evdator.geom;

import java.util.Set;

import thunderheadeng.util.LinkedIdentityHashSet;

import evdator.data.EvdatorData;

/**
 * Spatial index of the model's geometry. Added and changed geometry is only marked; the index is
 * brought up to date when it is next asked for.
 */
public class GeomLocation
{
    private final GeomLocator d_locator;
    private final Set<IMerlinGeomSrc> d_members = new LinkedIdentityHashSet<>();
    private final Set<IMerlinGeomSrc> d_dirty = new LinkedIdentityHashSet<>();

    public GeomLocation(EvdatorData data)
    {
        d_locator = new GeomLocator(data);
    }

    /** Returns the index, up to date. */
    public GeomLocator getLocator()
    {
        // Takes no lock itself; updateDirty takes it before the index is returned.
        updateDirty();
        return d_locator;
    }

    public synchronized void add(IMerlinGeomSrc geom)
    {
        d_members.add(geom);
        d_dirty.add(geom);
    }

    public synchronized void remove(IMerlinGeomSrc geom)
    {
        // Unmarked first, so a later updateDirty cannot put removed geometry back in the index.
        d_dirty.remove(geom);
        if (d_members.remove(geom))
            d_locator.remove(geom);
    }

    public synchronized void update(IMerlinGeomSrc geom)
    {
        // Geometry that was never added is ignored, so an update alone does not index it.
        if (d_members.contains(geom))
            d_dirty.add(geom);
    }

    /** Puts every marked geometry in the index under its current bounds. */
    public synchronized void updateDirty()
    {
        if (d_dirty.isEmpty())
            return;
        // Condensing stays paused for the whole batch and is resumed once all marked geometry is
        // updated.
        d_locator.pauseCondensing();
        for (IMerlinGeomSrc geom : d_dirty)
            d_locator.update(geom);
        d_locator.resumeCondensing();
        // Cleared after the loop, because clearing while iterating would break the iteration.
        d_dirty.clear();
    }
}
