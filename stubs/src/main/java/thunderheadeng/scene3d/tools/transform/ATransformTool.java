// Stand-in for the native 3D renderer (framework scene3d): base of the transform tools; holds their preview source.
package thunderheadeng.scene3d.tools.transform;

import thunderheadeng.geometry.AABox;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;

public abstract class ATransformTool
{
    /** A geometry source that shows whatever display geometry it is given. */
    public static class GeomSrc implements IDisplayableGeomSrc
    {
        public DisplayGeom display = DisplayGeom.EMPTY;

        public GeomSrc()
        {
        }

        @Override
        public DisplayGeom getDisplayGeom(IDisplayProps props)
        {
            return display;
        }

        @Override
        public AABox getBounds()
        {
            return display.node.getBoundingBox(new AABox());
        }

        @Override
        public boolean isVisible()
        {
            return true;
        }
    }
}
