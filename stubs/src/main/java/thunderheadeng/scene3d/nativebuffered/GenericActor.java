// Stand-in for the native 3D renderer (framework scene3d): lines drawn in a scene (tool previews).
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

public class GenericActor implements IRenderable
{
    private final List<Point3d[]> d_pending = new ArrayList<>();
    private List<Point3d[]> d_lines = List.of();
    private Color d_color = Color.WHITE;
    private double d_lineWidth = 1;
    private double d_pointSize = 1;
    private int d_stippleFactor = 1;
    private short d_stipple = (short) 0xFFFF;

    public GenericActor()
    {
    }

    /** Starts new data; what is shown stays until finalizeData. */
    public void resetData()
    {
        d_pending.clear();
    }

    public void addLine(Point3d p1, Point3d p2)
    {
        d_pending.add(new Point3d[] { new Point3d(p1), new Point3d(p2) });
    }

    /** Shows the data added since resetData. */
    public void finalizeData()
    {
        d_lines = new ArrayList<>(d_pending);
        RenderSurface.repaintAll();
    }

    /** The lines shown, each as its two end points. */
    public List<Point3d[]> getLines() { return d_lines; }

    public Color getColor() { return d_color; }

    public void setColor(Color c) { d_color = c; }

    public double getLineWidth() { return d_lineWidth; }

    public void setLineWidth(double w) { d_lineWidth = w; }

    public double getPointSize() { return d_pointSize; }

    public void setPointSize(double size) { d_pointSize = size; }

    public short getLineStipple() { return d_stipple; }

    public int getLineStippleFactor() { return d_stippleFactor; }

    /** Line stipple: each of the 16 pattern bits covers factor pixels. */
    public void setLineStipplePattern(int factor, short pattern)
    {
        d_stippleFactor = factor;
        d_stipple = pattern;
    }
}
