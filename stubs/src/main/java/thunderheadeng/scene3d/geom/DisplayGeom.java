// Stand-in for the native 3D renderer (framework scene3d): a geometry with the display props of its primitives.
package thunderheadeng.scene3d.geom;

import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.picking.IPickable;

public class DisplayGeom
{
    public static final DisplayGeom EMPTY = new DisplayGeom(GeomNodeUtil.EMPTY_NODE, IPickable.DEF_PROPS);

    public final IGeomNode node;
    public final IPropsSrc props;

    public DisplayGeom(IGeomNode node, IPropsSrc props)
    {
        this.node = node;
        this.props = props;
    }
}
