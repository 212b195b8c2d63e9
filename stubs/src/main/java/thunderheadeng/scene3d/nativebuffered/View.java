// Stand-in for the native 3D renderer (framework scene3d): a camera on a viewport showing scenes; maps world <-> screen.
package thunderheadeng.scene3d.nativebuffered;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point4d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;

public class View
{
    private Camera d_camera;
    private int d_width = 1, d_height = 1;
    private final List<ModelScene> d_scenes = new ArrayList<>();

    public View(Camera camera)
    {
        d_camera = camera;
    }

    public Camera getCamera() { return d_camera; }

    public void setCamera(Camera camera) { d_camera = camera; }

    /** Viewport size in pixels. */
    public void setSize(int width, int height)
    {
        d_width = Math.max(1, width);
        d_height = Math.max(1, height);
    }

    /** The scenes this view shows (and picks in), drawn in this order. */
    public List<ModelScene> getScenes() { return d_scenes; }

    public void addScene(ModelScene scene)
    {
        if (!d_scenes.contains(scene)) d_scenes.add(scene);
        RenderSurface.repaintAll();
    }

    /** World to normalized device coordinates. */
    public Matrix4d getWorldToNDC()
    {
        Matrix4d m = d_camera.getProjection((double) d_width / d_height);
        m.mul(d_camera.getViewMatrix());
        return m;
    }

    /** World point to (x, y) in pixels from the top left and depth from 0 (near) to 1 (far). */
    public Point3d worldToScreen(Point3d p)
    {
        return worldToScreen(getWorldToNDC(), p);
    }

    Point3d worldToScreen(Matrix4d toNDC, Point3d p)
    {
        Point4d q = new Point4d(p.x, p.y, p.z, 1);
        toNDC.transform(q);
        double w = q.w == 0 ? 1e-300 : q.w;
        return new Point3d((q.x / w + 1) * 0.5 * d_width, (1 - q.y / w) * 0.5 * d_height, (q.z / w + 1) * 0.5);
    }

    /** Screen point (pixels, depth 0..1) back to the world. */
    public Point3d screenToWorld(Point3d s)
    {
        Matrix4d inv = getWorldToNDC();
        inv.invert();
        Point4d q = new Point4d(s.x / d_width * 2 - 1, 1 - s.y / d_height * 2, s.z * 2 - 1, 1);
        inv.transform(q);
        return new Point3d(q.x / q.w, q.y / q.w, q.z / q.w);
    }

    /** The ray under a screen point: its start on the near plane and its unit direction. */
    public Pair<Point3d, Vector3d> getRay(double x, double y)
    {
        Point3d p0 = screenToWorld(new Point3d(x, y, 0));
        Point3d p1 = screenToWorld(new Point3d(x, y, 1));
        Vector3d dir = new Vector3d();
        dir.sub(p1, p0);
        dir.normalize();
        return new Pair<>(p0, dir);
    }

    /** Length of the ray from the near plane to the far plane under a screen point. */
    public double getRayLength(double x, double y)
    {
        return screenToWorld(new Point3d(x, y, 0)).distance(screenToWorld(new Point3d(x, y, 1)));
    }

    /** World size of one pixel at the given world point. */
    public double getPixelSize(Point3d p)
    {
        Point3d s = worldToScreen(p);
        return screenToWorld(new Point3d(s.x + 1, s.y, s.z)).distance(screenToWorld(s));
    }
}
