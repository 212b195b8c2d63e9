// Stand-in for the native 3D renderer (framework scene3d): a text placed in a scene (not drawn; its settings are ignored).
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

public class StringRenderer implements IDisplayable
{
    public StringRenderer()
    {
    }

    public void setRenderer(TextRenderer renderer) {}

    public void setString(String s) {}

    public void setColor(Color c) {}

    /** World location of the text, and an offset on screen in pixels (null for none). */
    public void setLocation(Point3d loc, Point2d screenOffset) {}

    /** Which point of the text box sits at the location (0..1 across and up). */
    public void setAnchor(Point3d anchor) {}

    public void setVisible(boolean visible) {}
}
