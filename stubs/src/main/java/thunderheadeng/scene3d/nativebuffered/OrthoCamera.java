// Stand-in for the native 3D renderer (framework scene3d): an orthographic camera.
package thunderheadeng.scene3d.nativebuffered;

import java.io.Serializable;

import javax.vecmath.Matrix4d;

public class OrthoCamera extends Camera
{
    /** Depth seen in front of and behind the reference point. */
    static final double DEPTH = 1.0e5;

    public OrthoCamera()
    {
    }

    /** Half the height of the view in world units at zoom 1: as a 65 degree perspective sees at the reference point. */
    double getHalfHeight()
    {
        return Math.max(getDistance(), 1e-9) * Math.tan(Math.toRadians(65) / 2);
    }

    @Override
    protected Serializable captureFrustum()
    {
        return null;
    }

    @Override
    protected void restoreFrustum(Serializable frustum)
    {
    }

    @Override
    protected Matrix4d getLensProjection(double aspect)
    {
        double h = getHalfHeight(), w = h * aspect;
        // Eye depth from d - DEPTH (near) to d + DEPTH (far), d being the distance to the reference point.
        double d = getDistance(), n = d - DEPTH, f = d + DEPTH;
        return new Matrix4d(
            1 / w, 0, 0, 0,
            0, 1 / h, 0, 0,
            0, 0, -2 / (f - n), -(f + n) / (f - n),
            0, 0, 0, 1);
    }
}
