package thunderheadeng.util;

import org.jscience.physics.units.Unit;

/**
 * The points of a 2-D plot (x0, y0, x1, y1, ...) with the units of the axes.
 */
public class PlotData
{
    public final Unit ux;
    public final Unit uy;
    /** whether the points are drawn as steps rather than joined by lines */
    public final boolean step;
    public final double[] xyValues;

    public PlotData(Unit ux, Unit uy, boolean step, double[] xyValues)
    {
        this.ux = ux;
        this.uy = uy;
        this.step = step;
        this.xyValues = xyValues;
    }
}
