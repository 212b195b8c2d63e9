// Stand-in for the native 3D renderer (framework scene3d): moves picked points onto what a tool allows.
package thunderheadeng.scene3d.picking;

import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;

public interface ISnapConstraint
{
    /**
     * Snaps a ray (no hit under the cursor): the point on the constraint the ray reaches and the
     * snaps found there, or null.
     */
    Pair<Point3d, Collection<IsectInfo>> snapRay(Runnable validateProgress, Vector3d viewDir, Point3d rayBegin,
            Vector3d rayDir);

    /** Snaps one point; empty when nothing is allowed there. */
    Collection<IsectInfo> snapPoint(Runnable validateProgress, Point3d p);

    /** Snaps the hits under the cursor, projecting along projectionDir where they must move. */
    Collection<IsectInfo> snapPoint(Runnable validateProgress, Collection<IsectInfo> snaps, Vector3d projectionDir);

    /** This constraint moved by xform. */
    ISnapConstraint transform(Matrix4d xform);
}
