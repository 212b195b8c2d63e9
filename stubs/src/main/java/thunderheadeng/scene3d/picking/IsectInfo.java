// Stand-in for the native 3D renderer (framework scene3d): one pick or snap hit.
package thunderheadeng.scene3d.picking;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.scene3d.geom.IPrimProps;

public class IsectInfo
{
    public final GeomType type;
    /** The object hit (a model object, a snapper, ...). */
    public final Object obj;
    public final Point3d isectPoint;
    /** The primitive hit, or null. */
    public final Supplier<?> getPrim;
    /** The face normal at the hit; null unless a face was hit. */
    public final Supplier<Vector3d> getFaceNormal;
    /** Elements of the primitive hit, or null. */
    public final IPrimElements elements;
    /** Display props of the primitive hit, or null. */
    public final IPrimProps props;
    /** The hit this one was snapped from, or null. */
    public final IsectInfo base;

    public IsectInfo(GeomType type, Object obj, Point3d isectPoint, Supplier<?> getPrim,
            Supplier<Vector3d> getFaceNormal, IPrimElements elements, IPrimProps props, IsectInfo base)
    {
        this.type = type;
        this.obj = obj;
        this.isectPoint = isectPoint;
        this.getPrim = getPrim;
        this.getFaceNormal = getFaceNormal;
        this.elements = elements;
        this.props = props;
        this.base = base;
    }

    @Override
    public String toString()
    {
        return "IsectInfo[" + type + " " + obj + " " + isectPoint + "]";
    }
}
