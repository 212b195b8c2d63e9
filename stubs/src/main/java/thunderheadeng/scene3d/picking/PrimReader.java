// Stand-in for the native 3D renderer (framework scene3d): reads the primitives of a geometry node into Prims.
package thunderheadeng.scene3d.picking;

import java.util.List;

import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.IPropsSrc;

final class PrimReader
{
    private PrimReader()
    {
    }

    static void read(IGeomNode node, IPropsSrc props, List<PickUtil.Prim> out)
    {
    }
}
