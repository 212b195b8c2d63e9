// Stand-in for the native 3D renderer (framework scene3d): a collector that hands hits on to another.
package thunderheadeng.scene3d.picking;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.scene3d.geom.IPrimProps;

public abstract class ProxyIsectCollector implements IIsectCollector
{
    protected final IIsectCollector base;

    public ProxyIsectCollector(IIsectCollector base)
    {
        this.base = base;
    }

    @Override
    public void validate()
    {
        base.validate();
    }

    @Override
    public void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal,
            IPrimElements faceElements, IPrimProps faceProps)
    {
        base.addFace(obj, p, primIx, getPrim, getNormal, faceElements, faceProps);
    }

    @Override
    public void addNonFace(Object obj, Point3d p, GeomType type, int primIx, IPrimElements primElements)
    {
        base.addNonFace(obj, p, type, primIx, primElements);
    }

    @Override
    public void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim)
    {
        base.addInfinite(obj, p, type, prim);
    }
}
