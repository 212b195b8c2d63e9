// Stand-in for the native 3D renderer (framework scene3d): a Swing panel that paints plain outlines of a view's
// displayed geometry with Java2D in the camera's projection, and hands mouse events to the current cursor tool.
package thunderheadeng.scene3d.nativebuffered;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.JPanel;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point4d;

import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.PickUtil;

public class RenderSurface extends JPanel implements IRenderSurface
{
    private static final long serialVersionUID = 1L;
    private static final Set<RenderSurface> SURFACES = Collections.newSetFromMap(new WeakHashMap<>());

    private final View d_view;
    private CursorTool d_tool;
    private int d_paused = 0;
    private boolean d_repaintPending = false;

    public RenderSurface(View view)
    {
        d_view = view;
        setBackground(Color.BLACK);
        setForeground(Color.LIGHT_GRAY);
        MouseAdapter ma = new MouseAdapter()
        {
            @Override public void mousePressed(MouseEvent e) { if (d_tool != null) d_tool.mousePressed(e); }
            @Override public void mouseReleased(MouseEvent e) { if (d_tool != null) d_tool.mouseReleased(e); }
            @Override public void mouseMoved(MouseEvent e) { if (d_tool != null) d_tool.mouseMoved(e); }
            @Override public void mouseDragged(MouseEvent e) { if (d_tool != null) d_tool.mouseDragged(e); }
        };
        addMouseListener(ma);
        addMouseMotionListener(ma);
        synchronized (SURFACES)
        {
            SURFACES.add(this);
        }
    }

    public View getView() { return d_view; }

    @Override
    public OpenGLInfo getOpenGLInfo() { return OpenGLInfo.STAND_IN; }

    /** Mouse events on this surface go to tool (null: none). */
    public void setTool(CursorTool tool)
    {
        d_tool = tool;
        if (tool != null) tool.attach(this);
        setCursor(tool == null ? null : tool.getCursor());
    }

    /** Repaints every surface (the scenes tell them when what they show changes). */
    public static void repaintAll()
    {
        List<RenderSurface> all;
        synchronized (SURFACES)
        {
            all = new ArrayList<>(SURFACES);
        }
        for (RenderSurface s : all)
            s.requestRepaint();
    }

    /** Repaints, or remembers to once repainting resumes. */
    public void requestRepaint()
    {
        if (d_paused > 0) d_repaintPending = true;
        else repaint();
    }

    public void pauseRepaint()
    {
        d_paused++;
    }

    public void resumeRepaint(boolean repaintNow)
    {
        if (d_paused > 0) d_paused--;
        if (d_paused == 0 && (repaintNow || d_repaintPending))
        {
            d_repaintPending = false;
            repaint();
        }
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        d_view.setSize(getWidth(), getHeight());
        Graphics2D g2 = (Graphics2D) g.create();
        try
        {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Matrix4d toNDC = d_view.getWorldToNDC();
            for (ModelScene scene : new ArrayList<>(d_view.getScenes()))
            {
                if (!scene.isVisible()) continue;
                for (Object obj : scene.getObjects())
                {
                    if (obj instanceof GeomDisplay gd && gd.isVisible()) paintDisplay(g2, toNDC, scene, gd);
                    else if (obj instanceof GenericActor ga) paintActor(g2, toNDC, scene, ga);
                }
            }
        }
        finally
        {
            g2.dispose();
        }
    }

    /** World to clip coordinates for a scene's transform and a display's own transform. */
    private static Matrix4d toClip(Matrix4d toNDC, ModelScene scene, PrimTransformAnim anim)
    {
        Matrix4d m = new Matrix4d(toNDC);
        Matrix4d sx = scene.getTransform();
        if (sx != null) m.mul(sx);
        Matrix4d ax = anim == null ? null : anim.getTransform();
        if (ax != null) m.mul(ax);
        return m;
    }

    private void paintDisplay(Graphics2D g2, Matrix4d toNDC, ModelScene scene, GeomDisplay gd)
    {
        Matrix4d m = toClip(toNDC, scene, gd.getTransformAnim());
        for (PickUtil.Prim prim : gd.getPrims())
        {
            if (scene.isCulled(prim.bounds)) continue;
            Color c = gd.isSelected() ? Color.YELLOW : prim.getColor();
            if (c == null) c = getForeground();
            if (c.getAlpha() == 0) continue;
            g2.setColor(c);
            if (prim.type == GeomType.VERTEX)
            {
                Point3d s = project(m, prim.points[0][0]);
                if (s == null) continue;
                double r = Math.max(2, prim.getPointSize()) / 2;
                g2.fill(new Rectangle2D.Double(s.x - r, s.y - r, 2 * r, 2 * r));
                continue;
            }
            g2.setStroke(new BasicStroke((float) Math.max(1, prim.type == GeomType.EDGE ? prim.getEdgeWidth() : 1)));
            for (Point3d[] loop : prim.points)
                drawPolyline(g2, m, loop, prim.type == GeomType.FACE);
        }
    }

    private void paintActor(Graphics2D g2, Matrix4d toNDC, ModelScene scene, GenericActor ga)
    {
        Matrix4d m = toClip(toNDC, scene, null);
        g2.setColor(ga.getColor());
        Stroke dashed = stroke(ga);
        double r = Math.max(2, ga.getPointSize()) / 2;
        for (Point3d[] line : ga.getLines())
        {
            g2.setStroke(dashed);
            drawPolyline(g2, m, line, false);
            for (Point3d p : line)
            {
                Point3d s = project(m, p);
                if (s != null) g2.fill(new Rectangle2D.Double(s.x - r, s.y - r, 2 * r, 2 * r));
            }
        }
    }

    /** A stroke of the actor's width, dashed by its stipple pattern. */
    private static Stroke stroke(GenericActor ga)
    {
        float w = (float) Math.max(1, ga.getLineWidth());
        int pattern = ga.getLineStipple() & 0xFFFF;
        if (pattern == 0xFFFF) return new BasicStroke(w);
        List<Float> dashes = new ArrayList<>();
        boolean on = (pattern & 1) != 0;
        int run = 0;
        for (int bit = 0; bit < 16; bit++)
        {
            boolean b = (pattern & (1 << bit)) != 0;
            if (b != on)
            {
                dashes.add((float) run * ga.getLineStippleFactor());
                run = 0;
                on = b;
            }
            run++;
        }
        dashes.add((float) run * ga.getLineStippleFactor());
        if ((pattern & 1) == 0) dashes.add(0, 0f);
        if (dashes.size() % 2 == 1) dashes.add(0f);
        float[] d = new float[dashes.size()];
        for (int i = 0; i < d.length; i++)
            d[i] = Math.max(dashes.get(i), 0.01f);
        return new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, d, 0f);
    }

    /** Screen point of p, or null when it lies behind the near plane. */
    private Point3d project(Matrix4d m, Point3d p)
    {
        Point4d q = new Point4d(p.x, p.y, p.z, 1);
        m.transform(q);
        if (q.z < -q.w || q.w <= 0) return null;
        return toScreen(q);
    }

    private Point3d toScreen(Point4d q)
    {
        return new Point3d((q.x / q.w + 1) * 0.5 * getWidth(), (1 - q.y / q.w) * 0.5 * getHeight(), 0);
    }

    /** Draws the points as a polyline (closed for faces), cutting segments at the near plane. */
    private void drawPolyline(Graphics2D g2, Matrix4d m, Point3d[] pts, boolean closed)
    {
        int n = pts.length;
        if (n < 2) return;
        Point4d[] q = new Point4d[n];
        for (int i = 0; i < n; i++)
        {
            q[i] = new Point4d(pts[i].x, pts[i].y, pts[i].z, 1);
            m.transform(q[i]);
        }
        Path2D.Double path = new Path2D.Double();
        int segs = closed ? n : n - 1;
        for (int i = 0; i < segs; i++)
        {
            Point4d a = new Point4d(q[i]), b = new Point4d(q[(i + 1) % n]);
            // Inside the near plane when z >= -w.
            double da = a.z + a.w, db = b.z + b.w;
            if (da < 0 && db < 0) continue;
            if (da < 0) a.interpolate(b, da / (da - db));
            else if (db < 0) b.interpolate(a, db / (db - da));
            if (a.w <= 0 || b.w <= 0) continue;
            Point3d sa = toScreen(a), sb = toScreen(b);
            path.moveTo(sa.x, sa.y);
            path.lineTo(sb.x, sb.y);
        }
        g2.draw(path);
    }
}
