// Stand-in for the native 3D renderer (framework scene3d): what lies under the cursor of a cursor tool.
package thunderheadeng.scene3d.navtools;

import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.scene3d.picking.IsectInfo;

public class PickPoint
{
    /** The hits under the cursor chosen by the snap info, nearest first. */
    public Collection<IsectInfo> snaps = List.of();
    /** Where the cursor's ray meets the default constraint (or the plane z = 0), or null. */
    public Point3d referenceSnap;
    private Collection<IsectInfo> d_finalSnaps = List.of();

    void set(Collection<IsectInfo> snaps, Collection<IsectInfo> finalSnaps, Point3d referenceSnap)
    {
        this.snaps = snaps;
        this.d_finalSnaps = finalSnaps;
        this.referenceSnap = referenceSnap;
    }

    public void clear()
    {
        set(List.of(), List.of(), null);
    }

    /** The snaps after the tool's constraint. */
    public Collection<IsectInfo> getFinalSnaps()
    {
        return d_finalSnaps;
    }

    /** The first final snap, or null. */
    public IsectInfo getFinalSnap()
    {
        return d_finalSnaps.isEmpty() ? null : d_finalSnaps.iterator().next();
    }

    /** Where the first final snap lies, or null. */
    public Point3d getFinalSnapLocation()
    {
        IsectInfo s = getFinalSnap();
        return s == null ? null : s.isectPoint;
    }

    public boolean isSnapped()
    {
        return !d_finalSnaps.isEmpty();
    }
}
