// Stand-in for the native 3D renderer (framework scene3d): the display props a view hands its displays.
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.scene3d.geom.IDisplayProps;

public interface INativeDisplayProps extends IDisplayProps
{
}
