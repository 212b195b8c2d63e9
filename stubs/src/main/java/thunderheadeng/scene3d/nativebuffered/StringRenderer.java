// Stand-in for the native 3D renderer (framework scene3d): a text placed in a scene (kept, not drawn).
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

public class StringRenderer implements IDisplayable
{
    private TextRenderer d_renderer;
    private String d_string = "";
    private Color d_color = Color.WHITE;
    private Point3d d_location = new Point3d();
    private Point2d d_screenOffset = null;
    private Point3d d_anchor = new Point3d();
    private boolean d_visible = true;

    public StringRenderer()
    {
    }

    public void setRenderer(TextRenderer renderer) { d_renderer = renderer; }

    public void setString(String s) { d_string = s; }

    public void setColor(Color c) { d_color = c; }

    /** World location of the text, and an offset on screen in pixels (null for none). */
    public void setLocation(Point3d loc, Point2d screenOffset)
    {
        d_location = new Point3d(loc);
        d_screenOffset = screenOffset == null ? null : new Point2d(screenOffset);
    }

    /** Which point of the text box sits at the location (0..1 across and up). */
    public void setAnchor(Point3d anchor) { d_anchor = new Point3d(anchor); }

    public void setVisible(boolean visible) { d_visible = visible; }
}
