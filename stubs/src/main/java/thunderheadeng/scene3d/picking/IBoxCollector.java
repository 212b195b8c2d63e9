// Stand-in for the native 3D renderer (framework scene3d): receives the primitives a box pick touches.
package thunderheadeng.scene3d.picking;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.Pair;

public interface IBoxCollector
{
    void addFace(Object obj, int primIx, Supplier<Pair<Point3d, Vector3d>> getPointAndNormal,
            IPrimElements faceElements, IPrimProps faceProps) throws CancelObjectPicking;

    void addNonFace(Object obj, int primIx, IPrimElements primElements) throws CancelObjectPicking;
}
