// Stand-in for the native 3D renderer (framework scene3d): an object that has geometry to display.
package thunderheadeng.scene3d.geom;

import thunderheadeng.geometry.AABox;

public interface IDisplayableGeomSrc
{
    /** The geometry to draw, with its props, for these display props. */
    DisplayGeom getDisplayGeom(IDisplayProps props);

    AABox getBounds();

    boolean isVisible();
}
