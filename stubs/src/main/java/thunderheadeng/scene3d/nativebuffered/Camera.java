// Stand-in for the native 3D renderer (framework scene3d): a camera as plain math (look-at, zoom, projection).
package thunderheadeng.scene3d.nativebuffered;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public abstract class Camera
{
    /** Far distance used in the projection when the camera's far is infinite. */
    static final double FAR_LIMIT = 1.0e5;

    protected final Point3d d_loc = new Point3d(0, 0, 1);
    protected final Point3d d_ref = new Point3d(0, 0, 0);
    protected final Vector3d d_up = new Vector3d(0, 1, 0);
    protected double d_zoom = 1.0;
    protected final Point2d d_zoomLoc = new Point2d();
    protected double d_near = 0.1;
    protected double d_far = Double.POSITIVE_INFINITY;

    public Point3d getLocation() { return new Point3d(d_loc); }
    public Point3d getReference() { return new Point3d(d_ref); }
    public Vector3d getUp() { return new Vector3d(d_up); }
    public double getZoom() { return d_zoom; }
    public Point2d getZoomLoc() { return new Point2d(d_zoomLoc); }

    /** From the location toward the reference point (not normalized). */
    public Vector3d getViewVector()
    {
        Vector3d v = new Vector3d();
        v.sub(d_ref, d_loc);
        return v;
    }

    /** Places the camera at loc looking at ref, with up as the screen's upward direction. */
    public void set(Point3d loc, Point3d ref, Vector3d up)
    {
        d_loc.set(loc);
        d_ref.set(ref);
        d_up.set(up);
    }

    /** Magnification (1 = none) and the point of the normalized view (-1..1) it centres on. */
    public void setZoom(double zoom, Point2d zoomLoc)
    {
        d_zoom = zoom;
        d_zoomLoc.set(zoomLoc);
    }

    public void setClip(double near, double far)
    {
        d_near = near;
        d_far = far;
    }

    /** The state of this camera. */
    public CameraRecord capture()
    {
        return new CameraRecord(d_loc, d_ref, d_up, d_zoom, d_zoomLoc, d_near, d_far, captureFrustum());
    }

    /** Takes back a state made by capture. */
    public void restore(CameraRecord rec)
    {
        set(rec.loc, rec.ref, rec.up);
        setZoom(rec.zoom, rec.zoomLoc);
        setClip(rec.near, rec.far);
        restoreFrustum(rec.frustum);
    }

    protected abstract Serializable captureFrustum();

    protected abstract void restoreFrustum(Serializable frustum);

    /** World to eye coordinates (the eye looks down -z, y up). */
    public Matrix4d getViewMatrix()
    {
        Vector3d f = getViewVector();
        f.normalize();
        Vector3d s = new Vector3d();
        s.cross(f, d_up);
        if (s.lengthSquared() < 1e-24)
        {
            // up is parallel to the view: any perpendicular will do.
            s.cross(f, Math.abs(f.z) < 0.9 ? new Vector3d(0, 0, 1) : new Vector3d(0, 1, 0));
        }
        s.normalize();
        Vector3d u = new Vector3d();
        u.cross(s, f);
        return new Matrix4d(
            s.x, s.y, s.z, -(s.x * d_loc.x + s.y * d_loc.y + s.z * d_loc.z),
            u.x, u.y, u.z, -(u.x * d_loc.x + u.y * d_loc.y + u.z * d_loc.z),
            -f.x, -f.y, -f.z, (f.x * d_loc.x + f.y * d_loc.y + f.z * d_loc.z),
            0, 0, 0, 1);
    }

    /** Eye to normalized device coordinates (-1..1 on each axis, depth -1 at near, 1 at far). */
    public Matrix4d getProjection(double aspect)
    {
        Matrix4d p = getLensProjection(aspect);
        // Zoom about zoomLoc in the normalized view.
        Matrix4d z = new Matrix4d();
        z.setIdentity();
        z.m00 = d_zoom;
        z.m11 = d_zoom;
        z.m03 = -d_zoomLoc.x * d_zoom;
        z.m13 = -d_zoomLoc.y * d_zoom;
        z.mul(p);
        return z;
    }

    protected abstract Matrix4d getLensProjection(double aspect);

    /** Distance from the location to the reference point. */
    protected double getDistance()
    {
        return d_loc.distance(d_ref);
    }

    /** Multiplies the magnification by factor. */
    public void zoom(double factor)
    {
        d_zoom *= factor;
    }

    /** Turns the location about the reference point: yaw about the world z axis, then pitch, in radians. */
    public void orbit(double yaw, double pitch)
    {
        Vector3d v = new Vector3d();
        v.sub(d_loc, d_ref);
        Matrix4d rz = new Matrix4d();
        rz.rotZ(yaw);
        rz.transform(v);
        rz.transform(d_up);
        Vector3d side = new Vector3d();
        side.cross(d_up, v);
        if (side.lengthSquared() > 1e-24)
        {
            side.normalize();
            Matrix4d rp = new Matrix4d();
            rp.set(new javax.vecmath.AxisAngle4d(side, pitch));
            rp.transform(v);
            rp.transform(d_up);
        }
        d_loc.add(d_ref, v);
    }

    /** Moves location and reference point together by (dx, dy) in the view plane, in world units. */
    public void pan(double dx, double dy)
    {
        Matrix4d m = getViewMatrix();
        Vector3d s = new Vector3d(m.m00, m.m01, m.m02);
        Vector3d u = new Vector3d(m.m10, m.m11, m.m12);
        Vector3d d = new Vector3d();
        d.scaleAdd(dx, s, d);
        d.scaleAdd(dy, u, d);
        d_loc.add(d);
        d_ref.add(d);
    }

    double effectiveFar()
    {
        return Double.isInfinite(d_far) || d_far > FAR_LIMIT ? FAR_LIMIT : d_far;
    }
}
