// Stand-in for the native 3D renderer (framework scene3d): a tool driven by the mouse over a view. Each mouse event
// first picks under the cursor (a ray from the view through the point, against the displayed geometry, in Java),
// then goes to the tool's function.
package thunderheadeng.scene3d.navtools;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.gui.tool.Tool;
import thunderheadeng.scene3d.nativebuffered.RenderSurface;
import thunderheadeng.scene3d.nativebuffered.View;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.picking.PickUtil;
import thunderheadeng.util.Pair;

public class CursorTool extends Tool
{
    /** Mouse movement in pixels, between press and release, that counts as a drag. */
    public static final int DRAG_TOLERANCE = 3;

    private final IToolFunction<?> d_func;
    private View d_view;
    private RenderSurface d_surface;
    private Pair<SnapMode, IIsectFilter> d_snapInfo = new Pair<>(SnapMode.ANY, null);
    private final PickPoint d_p1 = new PickPoint();
    private Point d_pressPoint, d_lastPoint;

    /** func: what the tool does (null: nothing but picking). */
    public CursorTool(View view, IToolFunction<? extends CursorTool> func)
    {
        d_view = view;
        d_func = func != null ? func : new AToolFunction<CursorTool>()
        {
            @Override
            public boolean getStatusMessageAllowOverride(CursorTool tool)
            {
                return true;
            }
        };
    }

    /** The tool's function (never null). */
    public IToolFunction<?> getFunction()
    {
        return d_func;
    }

    @SuppressWarnings("unchecked")
    private IToolFunction<CursorTool> func()
    {
        return (IToolFunction<CursorTool>) d_func;
    }

    public View getView()
    {
        return d_view;
    }

    /** Called by the surface this tool gets the mouse events of. */
    public void attach(RenderSurface surface)
    {
        d_surface = surface;
        if (surface != null) d_view = surface.getView();
    }

    public void activate()
    {
    }

    public void deactivate()
    {
        reset();
    }

    /** Cancels what is in progress; true when something was cancelled. */
    public boolean cancel()
    {
        return func().cancel(this);
    }

    /** Ends one use of the tool. */
    public void finish()
    {
        reset();
    }

    /** Forgets the mouse state and the pick. */
    public void reset()
    {
        d_pressPoint = null;
        d_p1.clear();
    }

    /** Chooses the hits under the cursor in this way, unless the function says otherwise. */
    public void setSnapInfo(SnapMode mode, IIsectFilter filter)
    {
        d_snapInfo = new Pair<>(mode, filter);
    }

    /** Leaves the choice of hits to the function alone (any hit when it gives none). */
    public void clearSnapInfo()
    {
        d_snapInfo = null;
    }

    public Pair<SnapMode, IIsectFilter> getSnapInfo()
    {
        Pair<SnapMode, IIsectFilter> info = func().getSnapInfo(this);
        if (info == null) info = d_snapInfo;
        return info != null && info.v1 != null ? info : new Pair<>(SnapMode.ANY, null);
    }

    /** The constraint picks land on when the function gives none (e.g. the working plane); none here. */
    public ISnapConstraint getDefaultConstraint()
    {
        return null;
    }

    public ISnapConstraint getSnapConstraint()
    {
        ISnapConstraint c = func().getSnapConstraint(this);
        return c != null ? c : getDefaultConstraint();
    }

    /** What lies under the cursor, as of the last mouse event. */
    public PickPoint getP1()
    {
        return d_p1;
    }

    /** Whether the mouse moved more than DRAG_TOLERANCE + tol pixels since it was pressed. */
    public boolean dragAboveTolerance(int tol)
    {
        if (d_pressPoint == null || d_lastPoint == null) return false;
        return d_pressPoint.distance(d_lastPoint) > DRAG_TOLERANCE + tol;
    }

    public void repaintSurface()
    {
        if (d_surface != null) d_surface.requestRepaint();
        else RenderSurface.repaintAll();
    }

    public void pauseRepaint()
    {
        if (d_surface != null) d_surface.pauseRepaint();
    }

    public void resumeRepaint(boolean repaintNow)
    {
        if (d_surface != null) d_surface.resumeRepaint(repaintNow);
    }

    public Cursor getCursor()
    {
        return func().getCursor(this);
    }

    public String getStatusMessage()
    {
        return func().getStatusMessage(this);
    }

    /** A point as shown in status texts. */
    public String toString(Point3d p)
    {
        return String.format("(%.3f, %.3f, %.3f)", p.x, p.y, p.z);
    }

    public void mousePressed(MouseEvent e)
    {
        d_pressPoint = e.getPoint();
        pick(e);
        func().mousePressed(this, e);
    }

    public void mouseReleased(MouseEvent e)
    {
        pick(e);
        func().mouseReleased(this, e);
        d_pressPoint = null;
    }

    public void mouseMoved(MouseEvent e)
    {
        d_pressPoint = null;
        pick(e);
        func().mouseMoved(this, e);
    }

    public void mouseDragged(MouseEvent e)
    {
        pick(e);
        func().mouseDragged(this, e);
    }

    private void pick(MouseEvent e)
    {
        d_lastPoint = e.getPoint();
        pick(e.getX(), e.getY());
    }

    /** Picks under the screen point (pixels) of the view and keeps the result in getP1(). */
    public void pick(double x, double y)
    {
        View view = d_view;
        if (view == null)
        {
            d_p1.clear();
            return;
        }
        if (d_surface != null) view.setSize(d_surface.getWidth(), d_surface.getHeight());
        Runnable validate = () -> {};
        Pair<Point3d, Vector3d> ray = view.getRay(x, y);
        double maxT = view.getRayLength(x, y);
        List<IsectInfo> hits = PickUtil.pickView(view, ray.v1, ray.v2, maxT, validate);
        Pair<SnapMode, IIsectFilter> info = getSnapInfo();
        Collection<IsectInfo> snaps = select(hits, ray.v1, info.v1, info.v2);

        Vector3d viewDir = view.getCamera().getViewVector();
        viewDir.normalize();
        Collection<IsectInfo> finalSnaps = snaps;
        ISnapConstraint c = getSnapConstraint();
        if (c != null)
        {
            finalSnaps = snaps.isEmpty() ? List.of() : c.snapPoint(validate, snaps, viewDir);
            if (finalSnaps == null || finalSnaps.isEmpty())
            {
                Pair<Point3d, Collection<IsectInfo>> r = c.snapRay(validate, viewDir, ray.v1, ray.v2);
                finalSnaps = r == null || r.v2 == null ? List.of() : r.v2;
            }
            // The filter of the snap mode also judges the constraint's points: those it takes, else (one pass) the
            // hits themselves, else (two passes) all.
            if (info.v1 != SnapMode.ANY && info.v2 != null && !finalSnaps.isEmpty())
            {
                List<IsectInfo> kept = new ArrayList<>();
                for (IsectInfo s : finalSnaps)
                    if (info.v2.accept(s)) kept.add(s);
                if (!kept.isEmpty()) finalSnaps = kept;
                else if (info.v1 == SnapMode.FILTERED_ONE_PASS) finalSnaps = snaps;
            }
        }

        Point3d ref = null;
        ISnapConstraint dc = getDefaultConstraint();
        Pair<Point3d, Collection<IsectInfo>> r = dc == null ? null : dc.snapRay(validate, viewDir, ray.v1, ray.v2);
        if (r != null) ref = r.v1;
        else if (Math.abs(ray.v2.z) > 1e-12 && -ray.v1.z / ray.v2.z >= 0)
            ref = new Point3d(ray.v1.x - ray.v1.z / ray.v2.z * ray.v2.x, ray.v1.y - ray.v1.z / ray.v2.z * ray.v2.y, 0);
        d_p1.set(snaps, finalSnaps, ref);
    }

    /** The nearest hits (ties kept) of those the snap mode lets through; hits come nearest first. */
    static Collection<IsectInfo> select(List<IsectInfo> hits, Point3d rayBegin, SnapMode mode, IIsectFilter filter)
    {
        List<IsectInfo> chosen = nearest(hits, rayBegin, mode == SnapMode.ANY ? null : filter);
        if (chosen.isEmpty() && mode == SnapMode.FILTERED_TWO_PASS && filter != null)
            chosen = nearest(hits, rayBegin, null);
        return chosen;
    }

    private static List<IsectInfo> nearest(List<IsectInfo> hits, Point3d rayBegin, IIsectFilter filter)
    {
        List<IsectInfo> result = new ArrayList<>();
        double best = Double.NaN;
        for (IsectInfo hit : hits)
        {
            if (filter != null && !filter.accept(hit)) continue;
            double d = hit.isectPoint.distance(rayBegin);
            if (result.isEmpty()) best = d;
            else if (d > best + 1e-6 * Math.max(1, best)) break;
            result.add(hit);
        }
        return result;
    }
}
