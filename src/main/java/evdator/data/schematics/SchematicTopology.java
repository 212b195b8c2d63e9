package evdator.data.schematics;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.util.LinkedIdentityHashSet;

import evdator.data.EvdatorData;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.geom.GeomLocator;

/**
 * Keeps the lateral connections of the model's schematic objects up to date. Objects that are
 * added or whose topology changed are marked; {@link #update()} lets each of them find its
 * connections again and makes every connection known on both sides.
 */
public class SchematicTopology
{
    private static final double SEARCH_TOL = 1e-6;

    private final EvdatorData d_data;
    private final boolean d_enabled;
    private final Set<ISchematicObj> d_objs = new LinkedIdentityHashSet<>();
    /**
     * Marks go into a fresh set on each update() rather than being cleared, so marks made during a
     * run wait for the next call.
     */
    private Set<ISchematicObj> d_dirty = new LinkedIdentityHashSet<>();
    private Set<ISchematicObj> d_removed = new LinkedIdentityHashSet<>();
    /**
     * Stops update() from re-entering itself through the object callbacks it makes.
     */
    private boolean d_updating = false;

    public SchematicTopology(EvdatorData data, boolean enabled)
    {
        d_data = data;
        d_enabled = enabled;
    }

    public void add(ISchematicObj obj)
    {
        d_objs.add(obj);
        // An object that is removed and then added again before an update counts only as added.
        d_removed.remove(obj);
        d_dirty.add(obj);
    }

    public void remove(ISchematicObj obj)
    {
        if (d_objs.remove(obj))
            d_removed.add(obj);
        // A removed object is never asked to update its topology.
        d_dirty.remove(obj);
    }

    public void changed(ISchematicObj obj)
    {
        if (d_objs.contains(obj))
            d_dirty.add(obj);
    }

    /**
     * Objects marked while this runs are handled by the next call.
     */
    public void update()
    {
        // While disabled, marks keep piling up and nothing is ever updated.
        if (!d_enabled || d_updating || (d_dirty.isEmpty() && d_removed.isEmpty()))
            return;
        d_updating = true;
        try
        {
            // Swaps the marked sets out first, so changed() and add() during this run fill the new
            // sets.
            Set<ISchematicObj> dirty = d_dirty;
            Set<ISchematicObj> removed = d_removed;
            d_dirty = new LinkedIdentityHashSet<>();
            d_removed = new LinkedIdentityHashSet<>();

            // Objects left connected to a removed object let go of it.
            for (ISchematicObj obj : removed)
            {
                for (ISchematicObj conn : new ArrayList<>(obj.getConnections()))
                {
                    if (d_objs.contains(conn))
                        dirty.add(conn);
                }
            }
            for (ISchematicObj obj : d_objs)
            {
                // Copied because disconnectFrom changes the connections being walked.
                for (ISchematicObj conn : new ArrayList<>(obj.getConnections()))
                {
                    if (removed.contains(conn))
                    {
                        obj.disconnectFrom(conn);
                        dirty.add(obj);
                    }
                }
            }

            // A changed room may gain or lose the objects lying on it.
            List<ISchematicObj> toUpdate = new ArrayList<>(dirty);
            for (ISchematicObj obj : dirty)
            {
                if (!(obj instanceof ISchematicRoom))
                    continue;
                // Objects the room was connected to are rechecked, since they may no longer lie on
                // it.
                toUpdate.addAll(obj.getConnections());
                AABox bounds = obj.getBounds();
                // The box is widened by SEARCH_TOL, so objects just touching the room's bounds are
                // found too.
                if (bounds != null && bounds.isValid())
                    toUpdate.addAll(d_data.geomLocation.getLocator().find(new AABoxTest(bounds, SEARCH_TOL),
                            ISchematicObj.class, GeomLocator.INCLUDE_INVISIBLE | GeomLocator.INCLUDE_DISABLED));
            }

            Set<ISchematicObj> done = new LinkedIdentityHashSet<>();
            for (ISchematicObj obj : toUpdate)
            {
                // Each object updates once however often it is listed; objects no longer in the
                // model are skipped.
                if (d_objs.contains(obj) && done.add(obj))
                    obj.updateTopo();
            }

            // Each connection is made known on both sides; one the other side refuses is dropped.
            for (ISchematicObj obj : new ArrayList<>(d_objs))
            {
                for (ISchematicObj conn : new ArrayList<>(obj.getConnections()))
                {
                    // Connections to objects outside the model, and ones already known on both
                    // sides, are left alone.
                    if (!d_objs.contains(conn) || conn.getConnections().contains(obj))
                        continue;
                    if (conn.hasOpenSpots(obj.getClass()))
                        conn.connectTo(obj);
                    // The connection is dropped both when the other side has no open spot and when
                    // its connectTo declines it.
                    if (!conn.getConnections().contains(obj))
                        obj.disconnectFrom(conn);
                }
            }
        }
        finally
        {
            d_updating = false;
        }
    }
}
