// Stand-in for the native 3D renderer (framework scene3d): an object that picks against its pick geometry in Java.
package thunderheadeng.scene3d.picking;

import java.awt.Color;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;

public interface IPickable
{
    /** Props of pick geometry that has no props of its own. */
    IPrimProps DEF_PROPS = new IPrimProps.Face(Color.WHITE, null, 0);

    /** The geometry picks are tested against. */
    DisplayGeom getPickGeom(IDisplayProps dispProps, Runnable validateProgress);

    /** Reports to isects where the ray (rayBegin + t * rayDirN, 0 <= t <= maxDist) meets the pick geometry. */
    default void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN,
            double maxDist, ITest<AABox> tester, IDisplayProps dispProps)
    {
        PickUtil.pickPoints(this, getPickGeom(dispProps, isects::validate), isects, filter, rayBegin, rayDirN,
            maxDist);
    }

    /** Reports to result the primitives of the pick geometry that lie at least partly in region. */
    default void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region, IDisplayProps dispProps)
    {
        PickUtil.pickBox(this, getPickGeom(dispProps, () -> {}), result, filter, region);
    }

    /** Hands this object to result when the filter accepts it. */
    default void getAll(Consumer<Object> result, IIsectFilter filter)
    {
        if (filter == null || filter.acceptObject(this)) result.accept(this);
    }
}
