// Stand-in for the native 3D renderer (framework scene3d): receives the hits of a ray pick.
package thunderheadeng.scene3d.picking;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.scene3d.geom.IPrimProps;

public interface IIsectCollector
{
    /** Called now and then during a pick; throws CancellationException to stop it. */
    void validate();

    void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal,
            IPrimElements faceElements, IPrimProps faceProps);

    void addNonFace(Object obj, Point3d p, GeomType type, int primIx, IPrimElements primElements);

    void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim);
}
