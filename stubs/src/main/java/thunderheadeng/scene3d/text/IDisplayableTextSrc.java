// Stand-in for the native 3D renderer (framework scene3d): texts shown in a scene (kept, not drawn).
package thunderheadeng.scene3d.text;

import java.awt.Color;
import java.util.List;

import javax.vecmath.Point3d;

public interface IDisplayableTextSrc
{
    /** One text at a world location. */
    record Label(Point3d location, String text, Color color) { }

    List<Label> getLabels();
}
