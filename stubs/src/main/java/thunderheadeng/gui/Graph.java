package thunderheadeng.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntToDoubleFunction;

import javax.swing.JComponent;
import javax.swing.UIManager;

/** Two-dimensional plot of {@link LWSeries}, drawn with Java2D: axes, grid, titles, legend and annotations. */
public class Graph extends JComponent
{
    private static final long serialVersionUID = 1L;

    /** A text shown at a data point. */
    public static class Annotation
    {
        final String text;
        final Point2D.Double pos;
        final Color color;

        public Annotation(String text, Point2D.Double pos, Color color)
        {
            this.text = text;
            this.pos = pos;
            this.color = color;
        }
    }

    /** The point found by {@link Graph#pickPoint}. */
    public static class PickPointVal
    {
        public ISeries series;
        public int i;
    }

    private final List<LWSeries> d_series = new ArrayList<>();
    private final List<Annotation> d_annotations = new ArrayList<>();
    private String d_title = "", d_xTitle = "", d_yTitle = "";
    private boolean d_legend = true, d_autoX = true, d_autoY = true;
    private double d_minX = 0, d_maxX = 1, d_minY = 0, d_maxY = 1;
    private Rectangle d_plotArea = new Rectangle();

    public Graph()
    {
        setOpaque(true);
        setPreferredSize(new Dimension(420, 300));
    }

    public void addSeries(LWSeries s)
    {
        if (!d_series.contains(s))
            d_series.add(s);
    }

    public void removeSeries(LWSeries s)
    {
        d_series.remove(s);
    }

    /** Removes all series and annotations. */
    public void reset()
    {
        d_series.clear();
        d_annotations.clear();
    }

    public boolean addAnnotation(Annotation a)
    {
        return d_annotations.add(a);
    }

    public boolean removeAnnotation(Annotation a)
    {
        return d_annotations.remove(a);
    }

    public void setTitle(String title)
    {
        d_title = title == null ? "" : title;
    }

    public void setXTitle(String title)
    {
        d_xTitle = title == null ? "" : title;
    }

    public void setYTitle(String title)
    {
        d_yTitle = title == null ? "" : title;
    }

    public void setLegendVisible(boolean visible)
    {
        d_legend = visible;
    }

    public void setAutoRangeX(boolean auto)
    {
        d_autoX = auto;
    }

    public void setAutoRangeY(boolean auto)
    {
        d_autoY = auto;
    }

    public void setRangeX(double min, double max)
    {
        d_minX = min;
        d_maxX = max;
    }

    public void setRangeY(double min, double max)
    {
        d_minY = min;
        d_maxY = max;
    }

    /** The data range drawn (x and y). */
    public Rectangle2D.Double getDrawBounds()
    {
        double[] r = ranges();
        return new Rectangle2D.Double(r[0], r[2], r[1] - r[0], r[3] - r[2]);
    }

    /** minX, maxX, minY, maxY of the drawing: the set ranges, or the series' extents where automatic. */
    private double[] ranges()
    {
        double minX = d_minX, maxX = d_maxX, minY = d_minY, maxY = d_maxY;
        if (d_autoX || d_autoY)
        {
            double ax0 = Double.POSITIVE_INFINITY, ax1 = Double.NEGATIVE_INFINITY;
            double ay0 = Double.POSITIVE_INFINITY, ay1 = Double.NEGATIVE_INFINITY;
            for (LWSeries s : d_series)
            {
                s.makeBoundsValid();
                ax0 = Math.min(ax0, s.getMinX());
                ax1 = Math.max(ax1, s.getMaxX());
                ay0 = Math.min(ay0, s.getMinY());
                ay1 = Math.max(ay1, s.getMaxY());
            }
            if (d_autoX && ax0 <= ax1)
            {
                minX = ax0;
                maxX = ax1;
            }
            if (d_autoY && ay0 <= ay1)
            {
                minY = ay0;
                maxY = ay1;
            }
        }
        if (!(maxX > minX))
        {
            double c = Double.isFinite(minX) ? minX : 0;
            minX = c - 0.5;
            maxX = c + 0.5;
        }
        if (!(maxY > minY))
        {
            double c = Double.isFinite(minY) ? minY : 0;
            minY = c - 0.5;
            maxY = c + 0.5;
        }
        return new double[] { minX, maxX, minY, maxY };
    }

    /**
     * Finds the series point nearest to the pixel, within maxDist pixels; fills val and returns
     * true when there is one.
     */
    public boolean pickPoint(int px, int py, int maxDist, PickPointVal val)
    {
        double[] r = ranges();
        Rectangle a = d_plotArea;
        if (a.width <= 0 || a.height <= 0)
            return false;
        double best = (double) maxDist * maxDist;
        boolean found = false;
        for (LWSeries s : d_series)
        {
            if (!s.isOpen())
                continue;
            IntToDoubleFunction x = s.getX(), y = s.getY();
            for (int i : s.getIndices())
            {
                double sx = a.x + (x.applyAsDouble(i) - r[0]) / (r[1] - r[0]) * a.width;
                double sy = a.y + a.height - (y.applyAsDouble(i) - r[2]) / (r[3] - r[2]) * a.height;
                double d = (sx - px) * (sx - px) + (sy - py) * (sy - py);
                if (d <= best)
                {
                    best = d;
                    val.series = s;
                    val.i = i;
                    found = true;
                }
            }
        }
        return found;
    }

    @Override
    protected void paintComponent(Graphics g0)
    {
        Graphics2D g = (Graphics2D) g0.create();
        try
        {
            draw(g, getWidth(), getHeight());
        }
        finally
        {
            g.dispose();
        }
    }

    private void draw(Graphics2D g, int w, int h)
    {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        Font font = UIManager.getFont("Label.font");
        if (font == null)
            font = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
        g.setFont(font);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        FontMetrics fm = g.getFontMetrics();
        int lh = fm.getHeight();

        double[] r = ranges();
        double[] xt = ticks(r[0], r[1]), yt = ticks(r[2], r[3]);
        DecimalFormat xf = format(xt), yf = format(yt);
        int yLabelW = 0;
        for (double v : yt)
            yLabelW = Math.max(yLabelW, fm.stringWidth(yf.format(v)));

        int left = 8 + (d_yTitle.isEmpty() ? 0 : lh + 4) + yLabelW + 6;
        int top = 8 + (d_title.isEmpty() ? 0 : lh + 6);
        int bottom = 8 + lh + 4 + (d_xTitle.isEmpty() ? 0 : lh + 4);
        int right = 16;
        Rectangle a = new Rectangle(left, top, Math.max(1, w - left - right), Math.max(1, h - top - bottom));
        d_plotArea = a;

        // grid, ticks and labels
        Stroke solid = g.getStroke();
        for (double v : xt)
        {
            int sx = (int) Math.round(a.x + (v - r[0]) / (r[1] - r[0]) * a.width);
            g.setColor(new Color(225, 225, 225));
            g.drawLine(sx, a.y, sx, a.y + a.height);
            g.setColor(Color.DARK_GRAY);
            String s = xf.format(v);
            g.drawString(s, sx - fm.stringWidth(s) / 2, a.y + a.height + 4 + fm.getAscent());
        }
        for (double v : yt)
        {
            int sy = (int) Math.round(a.y + a.height - (v - r[2]) / (r[3] - r[2]) * a.height);
            g.setColor(new Color(225, 225, 225));
            g.drawLine(a.x, sy, a.x + a.width, sy);
            g.setColor(Color.DARK_GRAY);
            String s = yf.format(v);
            g.drawString(s, a.x - 6 - fm.stringWidth(s), sy + fm.getAscent() / 2 - 1);
        }
        g.setColor(Color.BLACK);
        g.drawRect(a.x, a.y, a.width, a.height);

        // titles
        if (!d_title.isEmpty())
        {
            Font bold = font.deriveFont(Font.BOLD);
            g.setFont(bold);
            FontMetrics bfm = g.getFontMetrics();
            g.drawString(d_title, a.x + (a.width - bfm.stringWidth(d_title)) / 2, 8 + bfm.getAscent());
            g.setFont(font);
        }
        if (!d_xTitle.isEmpty())
            g.drawString(d_xTitle, a.x + (a.width - fm.stringWidth(d_xTitle)) / 2, h - 8 - fm.getDescent());
        if (!d_yTitle.isEmpty())
        {
            AffineTransform at = g.getTransform();
            g.translate(8 + fm.getAscent(), a.y + (a.height + fm.stringWidth(d_yTitle)) / 2);
            g.rotate(-Math.PI / 2);
            g.drawString(d_yTitle, 0, 0);
            g.setTransform(at);
        }

        // series
        Shape clip = g.getClip();
        g.clipRect(a.x, a.y, a.width + 1, a.height + 1);
        for (LWSeries s : d_series)
        {
            if (!s.isOpen())
                continue;
            IntToDoubleFunction x = s.getX(), y = s.getY();
            int[] ix = s.getIndices();
            g.setColor(s.getColor());
            Stroke st = stroke(s.getLineStyle(), s.getLineWidth());
            if (st != null && ix.length > 1)
            {
                g.setStroke(st);
                Path2D.Double p = new Path2D.Double();
                boolean started = false;
                for (int i : ix)
                {
                    double vx = x.applyAsDouble(i), vy = y.applyAsDouble(i);
                    if (!Double.isFinite(vx) || !Double.isFinite(vy))
                    {
                        started = false;
                        continue;
                    }
                    double sx = a.x + (vx - r[0]) / (r[1] - r[0]) * a.width;
                    double sy = a.y + a.height - (vy - r[2]) / (r[3] - r[2]) * a.height;
                    if (started)
                        p.lineTo(sx, sy);
                    else
                        p.moveTo(sx, sy);
                    started = true;
                }
                g.draw(p);
            }
            g.setStroke(new BasicStroke(1f));
            for (int i : ix)
            {
                double vx = x.applyAsDouble(i), vy = y.applyAsDouble(i);
                if (Double.isFinite(vx) && Double.isFinite(vy))
                    drawMarker(g, s.getMarkStyle(), a.x + (vx - r[0]) / (r[1] - r[0]) * a.width,
                            a.y + a.height - (vy - r[2]) / (r[3] - r[2]) * a.height);
            }
        }

        // annotations
        for (Annotation an : d_annotations)
        {
            double sx = a.x + (an.pos.x - r[0]) / (r[1] - r[0]) * a.width;
            double sy = a.y + a.height - (an.pos.y - r[2]) / (r[3] - r[2]) * a.height;
            g.setColor(an.color != null ? an.color : Color.BLACK);
            g.fill(new Ellipse2D.Double(sx - 3, sy - 3, 6, 6));
            int tw = fm.stringWidth(an.text);
            int tx = (int) Math.min(sx + 6, a.x + a.width - tw - 4);
            int ty = (int) Math.max(sy - 6, a.y + lh);
            g.setColor(new Color(255, 255, 255, 220));
            g.fillRect(tx - 2, ty - fm.getAscent(), tw + 4, lh);
            g.setColor(Color.BLACK);
            g.drawString(an.text, tx, ty);
        }
        g.setClip(clip);

        // legend
        if (d_legend)
        {
            List<LWSeries> shown = new ArrayList<>();
            int lw = 0;
            for (LWSeries s : d_series)
            {
                if (s.isOpen() && s.getName() != null && !s.getName().isEmpty())
                {
                    shown.add(s);
                    lw = Math.max(lw, fm.stringWidth(s.getName()));
                }
            }
            if (!shown.isEmpty())
            {
                int bw = lw + 40, bh = shown.size() * lh + 8;
                int bx = a.x + a.width - bw - 8, by = a.y + 8;
                g.setColor(new Color(255, 255, 255, 230));
                g.fillRect(bx, by, bw, bh);
                g.setColor(Color.GRAY);
                g.drawRect(bx, by, bw, bh);
                int yy = by + 4;
                for (LWSeries s : shown)
                {
                    g.setColor(s.getColor());
                    Stroke st = stroke(s.getLineStyle(), s.getLineWidth());
                    if (st != null)
                    {
                        g.setStroke(st);
                        g.draw(new Line2D.Double(bx + 4, yy + lh / 2.0, bx + 28, yy + lh / 2.0));
                        g.setStroke(solid);
                    }
                    drawMarker(g, s.getMarkStyle(), bx + 16, yy + lh / 2.0);
                    g.setColor(Color.BLACK);
                    g.drawString(s.getName(), bx + 34, yy + fm.getAscent());
                    yy += lh;
                }
            }
        }
        g.setStroke(solid);
    }

    private static Stroke stroke(int style, int width)
    {
        float w = Math.max(1, width);
        return switch (style)
        {
            case 0 -> new BasicStroke(w);
            case 1 -> new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 6f, 4f }, 0f);
            case 2 -> new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 2f, 3f }, 0f);
            case 3 -> new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 8f, 3f, 2f, 3f }, 0f);
            case 4 -> new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 12f, 5f }, 0f);
            default -> null;
        };
    }

    private static void drawMarker(Graphics2D g, int style, double x, double y)
    {
        double r = 3.5;
        switch (style)
        {
            case 6 -> g.draw(new Ellipse2D.Double(x - r, y - r, 2 * r, 2 * r));
            case 7 -> g.draw(new Rectangle2D.Double(x - r, y - r, 2 * r, 2 * r));
            case 8 -> g.draw(poly(x, y, new double[] { 0, -r, r, r, -r, r }));
            case 9 -> g.draw(poly(x, y, new double[] { 0, -r, r, 0, 0, r, -r, 0 }));
            case 10 -> g.draw(poly(x, y, new double[] { 0, r, r, -r, -r, -r }));
            case 11 ->
            {
                g.draw(new Line2D.Double(x - r, y, x + r, y));
                g.draw(new Line2D.Double(x, y - r, x, y + r));
            }
            case 12 ->
            {
                g.draw(new Line2D.Double(x - r, y - r, x + r, y + r));
                g.draw(new Line2D.Double(x - r, y + r, x + r, y - r));
            }
            case 13 ->
            {
                g.draw(new Line2D.Double(x - r, y, x + r, y));
                g.draw(new Line2D.Double(x, y - r, x, y + r));
                g.draw(new Line2D.Double(x - r * .7, y - r * .7, x + r * .7, y + r * .7));
                g.draw(new Line2D.Double(x - r * .7, y + r * .7, x + r * .7, y - r * .7));
            }
            default -> { }
        }
    }

    private static Path2D poly(double x, double y, double[] pts)
    {
        Path2D.Double p = new Path2D.Double();
        p.moveTo(x + pts[0], y + pts[1]);
        for (int i = 2; i < pts.length; i += 2)
            p.lineTo(x + pts[i], y + pts[i + 1]);
        p.closePath();
        return p;
    }

    /** Round tick values covering [min, max]. */
    private static double[] ticks(double min, double max)
    {
        double span = max - min;
        double step = Math.pow(10, Math.floor(Math.log10(span / 5)));
        for (double m : new double[] { 1, 2, 2.5, 5, 10 })
        {
            if (span / (step * m) <= 7)
            {
                step *= m;
                break;
            }
        }
        List<Double> t = new ArrayList<>();
        for (double v = Math.ceil(min / step) * step; v <= max + step * 1e-9 && t.size() < 50; v += step)
            t.add(Math.abs(v) < step * 1e-9 ? 0.0 : v);
        double[] r = new double[t.size()];
        for (int i = 0; i < r.length; i++)
            r[i] = t.get(i);
        return r;
    }

    private static DecimalFormat format(double[] ticks)
    {
        double step = ticks.length > 1 ? Math.abs(ticks[1] - ticks[0]) : 1;
        double maxAbs = 0;
        for (double v : ticks)
            maxAbs = Math.max(maxAbs, Math.abs(v));
        if (maxAbs >= 1e6 || (maxAbs > 0 && maxAbs < 1e-3))
            return new DecimalFormat("0.##E0");
        int decimals = Math.max(0, (int) Math.ceil(-Math.log10(step)) + (step < 1 ? 1 : 0));
        return new DecimalFormat(decimals == 0 ? "0" : "0." + "#".repeat(Math.min(decimals, 8)));
    }
}
