package thunderheadeng.gui;

import java.awt.Color;
import java.util.function.IntToDoubleFunction;
import java.util.function.Supplier;
import java.util.stream.IntStream;

/**
 * A graph series read from suppliers of its point indices and x and y values; {@link #open()}
 * reads them, {@link #close()} lets them go once each open has had its close (so a close queued
 * by a caller that opens the series again meanwhile leaves it open); a graph draws only an open
 * series. Marker styles: 6 circle, 7 square, 8 triangle, 9 diamond, 10 inverted triangle, 11
 * plus, 12 cross, 13 star, others none. Line styles: 0 solid, 1 dashed, 2 dotted, 3 dash-dot, 4
 * long dash, others none.
 */
public class LWSeries implements ISeries
{
    private final Supplier<IntStream> d_ixes;
    private final Supplier<IntToDoubleFunction> d_xSrc, d_ySrc;
    private final String d_name;
    private final Color d_color;
    private final int d_markStyle, d_lineStyle, d_lineWidth;

    /** Opens not yet matched by a close. */
    private int d_opens;
    private int[] d_openIxes;
    private IntToDoubleFunction d_x, d_y;
    private boolean d_boundsValid;
    private double d_minX, d_maxX, d_minY, d_maxY;

    public LWSeries(Supplier<IntStream> ixes, Supplier<IntToDoubleFunction> x, Supplier<IntToDoubleFunction> y,
            String name, Color color, int markStyle, int lineStyle, int lineWidth)
    {
        d_ixes = ixes;
        d_xSrc = x;
        d_ySrc = y;
        d_name = name;
        d_color = color;
        d_markStyle = markStyle;
        d_lineStyle = lineStyle;
        d_lineWidth = lineWidth;
    }

    public void open()
    {
        d_opens++;
        d_openIxes = d_ixes.get().toArray();
        d_x = d_xSrc.get();
        d_y = d_ySrc.get();
        d_boundsValid = false;
    }

    public void close()
    {
        if (d_opens > 0 && --d_opens > 0)
            return;
        d_openIxes = null;
        d_x = null;
        d_y = null;
    }

    public boolean isOpen()
    {
        return d_openIxes != null;
    }

    /** The point indices (read from the source when the series is not open). */
    public int[] getIndices()
    {
        return d_openIxes != null ? d_openIxes : d_ixes.get().toArray();
    }

    @Override
    public IntToDoubleFunction getX()
    {
        return d_x != null ? d_x : d_xSrc.get();
    }

    @Override
    public IntToDoubleFunction getY()
    {
        return d_y != null ? d_y : d_ySrc.get();
    }

    @Override
    public Color getColor()
    {
        return d_color;
    }

    public String getName()
    {
        return d_name;
    }

    public int getMarkStyle()
    {
        return d_markStyle;
    }

    public int getLineStyle()
    {
        return d_lineStyle;
    }

    public int getLineWidth()
    {
        return d_lineWidth;
    }

    /** Computes the extent of the points, if not yet done since the series was opened. */
    public void makeBoundsValid()
    {
        if (d_boundsValid && isOpen())
            return;
        IntToDoubleFunction x = getX(), y = getY();
        double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        for (int i : getIndices())
        {
            double vx = x.applyAsDouble(i), vy = y.applyAsDouble(i);
            if (Double.isFinite(vx))
            {
                minX = Math.min(minX, vx);
                maxX = Math.max(maxX, vx);
            }
            if (Double.isFinite(vy))
            {
                minY = Math.min(minY, vy);
                maxY = Math.max(maxY, vy);
            }
        }
        d_minX = minX;
        d_maxX = maxX;
        d_minY = minY;
        d_maxY = maxY;
        d_boundsValid = isOpen();
    }

    public double getMinX()
    {
        return d_minX;
    }

    public double getMaxX()
    {
        return d_maxX;
    }

    public double getMinY()
    {
        return d_minY;
    }

    public double getMaxY()
    {
        return d_maxY;
    }
}
